/*
 * Backs a two-level checklist in which each group is a region title and each child is one of its
 * subregions, looked up in expandableListDetail by the group's title. Check states live outside
 * the views. They are kept in the caller-owned checkedRegions array, indexed by group position,
 * and the checkedSubregions map, keyed by (group, child) position pairs. This lets views be
 * rebuilt or reused without losing their state. Checkbox listeners write each new state into those
 * structures and then forward it to the HomeActivity that must be the context. Clicking a group
 * title expands or collapses the group, or toggles its checkbox when it has no children.
 */
package com.renlelia.app.controller.content.home;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.app.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectRegionsExpandableListAdapter extends BaseExpandableListAdapter{

    /**
     * Must be a HomeActivity, because both checkbox listeners cast it in order to call
     * updateSelectedRegions or updateSelectedSubregions.
     */
    private Context context;
    private List<String> expandableListTitle;
    /**
     * Keyed by group title. Every title in expandableListTitle needs an entry, because getChild
     * and getChildrenCount call methods on the looked-up list without a null check.
     */
    private HashMap<String, List<String>> expandableListDetail;

    // Checkboxes states for parents and children
    private boolean[] checkedRegions;
    /**
     * Android's Pair compares both members in equals and hashCode, so a new Pair with the same
     * positions finds the stored entry. Every child position needs an entry, because getChildView
     * unboxes its Boolean.
     */
    private Map<Pair<Integer, Integer>, Boolean> checkedSubregions;

    public SelectRegionsExpandableListAdapter(Context context, List<String> expandableListTitle,
                                 HashMap<String, List<String>> expandableListDetail, boolean[] _checkedRegions,
                                              Map<Pair<Integer, Integer>, Boolean> _checkedSubregions) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.expandableListDetail = expandableListDetail;
        // The array and the map are kept by reference, so the caller sees every change the
        // listeners make.
        this.checkedRegions = _checkedRegions;
        this.checkedSubregions = _checkedSubregions;
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        return this.expandableListDetail.get(this.expandableListTitle.get(listPosition))
                .get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // Ids are only the child index, so children in different groups share the same id.
        return expandedListPosition;
    }

    @Override
    public View getChildView(final int listPosition, final int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {


        final ChildViewHolder childViewHolder;
        LayoutInflater layoutInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is always replaced by a fresh inflation, so every call creates a new holder
        // and new listeners.
        convertView = layoutInflater.inflate(R.layout.region_selection_list_child, null);

        // Create a ViewHolder for caching references to different views of the layout,
        // avoiding the need to repeatedly call the findViewById().
        childViewHolder = createChildViewHolder(convertView);

        // Add a listener to the checkbox that will update the stored check state when the checkbox state is changed by user interaction
        childViewHolder.subregionCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The (group, child) Pair is read from the checkbox tag that is set below for this
                // view.
                Pair childPosition = (Pair)buttonView.getTag();
                checkedSubregions.put(childPosition, childViewHolder.subregionCB.isChecked());
                Log.i("Home Activity", "Subregion seleccionada: " +  getChild(listPosition, expandedListPosition) + " - " + String.valueOf(isChecked));

                // Inform parent activity that a new subrregion was selected.
                HomeActivity parent = (HomeActivity) context;
                // Sends the subregion's display text, not its position, to HomeActivity.
                parent.updateSelectedSubregions((String)getChild(listPosition, expandedListPosition), isChecked);
            }
        });

        convertView.setTag(childViewHolder); // Stores the ViewHolder
        convertView.setTag(R.id.expandedListItem, childViewHolder.expandedListTextView); // Stores the view's specific tag: So you can retrieve this item individually
        convertView.setTag(R.id.subRegionCB, childViewHolder.subregionCB); // Stores the view's specific tag: So you can retrieve this item individually

        Pair childPosition = new Pair<>(listPosition, expandedListPosition);
        // The tag is set before setChecked, so the listener, which may run during that call,
        // already finds this view's position.
        childViewHolder.subregionCB.setTag(childPosition); // Stores the child's position as tag, so it can be retrieved later

        final String expandedListText = (String) getChild(listPosition, expandedListPosition);
        childViewHolder.expandedListTextView.setText(expandedListText);

        childViewHolder.expandedListTextView.setTypeface(null, Typeface.ITALIC);

        //Region TextView clickable
        childViewHolder.expandedListTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling through setChecked runs the checkbox listener, so a tap on the text
                // stores and reports the change just like a tap on the checkbox.
                childViewHolder.subregionCB.setChecked(!childViewHolder.subregionCB.isChecked());
            }
        });

        // Restores the stored state. If it differs from the freshly inflated checkbox, the
        // listener above runs and also notifies HomeActivity.
        childViewHolder.subregionCB.setChecked(checkedSubregions.get(childPosition));

        return convertView;
    }

    /**
     * Create a ViewHolder for caching references to different views of the layout,
     * avoiding the need to repeatedly call the findViewById() at Child Views.
     * @param convertView View containing the needed components
     * @return New ViewHolder
     */
    private ChildViewHolder createChildViewHolder(View convertView){
        ChildViewHolder childViewHolder = new ChildViewHolder();
        childViewHolder.expandedListTextView = convertView.findViewById(R.id.expandedListItem);
        childViewHolder.subregionCB = convertView.findViewById(R.id.subRegionCB);
        return childViewHolder;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        // Counts the subregions listed for this group's title; 0 means the group shows no
        // indicator and its title toggles the checkbox instead.
        return this.expandableListDetail.get(this.expandableListTitle.get(listPosition))
                .size();
    }

    @Override
    public Object getGroup(int listPosition) {
        return this.expandableListTitle.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return this.expandableListTitle.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(final int listPosition, final boolean isExpanded, View convertView,
                             ViewGroup parent) {

        final GroupViewHolder groupViewHolder;
        // Group views are reused. The holder and the listener are built only when no view is
        // recycled, and every later bind just updates the tag, the checked state and the text.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.region_selection_list_group, null);

            // Create a ViewHolder for caching references to different views of the layout,
            // avoiding the need to repeatedly call the findViewById().
            groupViewHolder = createGroupViewHolder(convertView);

            // Add a listener to the checkbox that will update the stored check state when the checkbox state is changed by user interaction
            groupViewHolder.regionCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is read from the tag rather than captured, because one listener
                    // serves whichever group the reused view currently shows.
                    int groupPosition = (int)buttonView.getTag();
                    // checkedRegions needs a slot for every group position; otherwise this write,
                    // or the restore below, throws ArrayIndexOutOfBoundsException.
                    checkedRegions[groupPosition] = groupViewHolder.regionCB.isChecked();
                    HomeActivity parent = (HomeActivity) context;
                    parent.updateSelectedRegions(groupPosition, isChecked);
                }
            });

            convertView.setTag(groupViewHolder); // Stores the ViewHolder
            convertView.setTag(R.id.listTitle, groupViewHolder.listTitleTextView); // Stores the view's specific tag: So you can retrieve this item individually
            convertView.setTag(R.id.regionCB, groupViewHolder.regionCB); // Stores the view's specific tag: So you can retrieve this item individually
            convertView.setTag(R.id.groupIndicator, groupViewHolder.indicator); // Stores the view's specific tag: So you can retrieve this item individually
        }
        else
            groupViewHolder = (GroupViewHolder) convertView.getTag();

        // Store the group's position as checkbox's tag so we can get it later
        groupViewHolder.regionCB.setTag(listPosition);

        // The parent passed to a group view is the ExpandableListView, which is used to expand and
        // collapse groups.
        final ExpandableListView mExpandableListView = (ExpandableListView) parent;

        // Restore the checkbox state, as group views are reused by the list
        groupViewHolder.regionCB.setChecked(checkedRegions[listPosition]);

        String listTitle = (String) getGroup(listPosition);
        groupViewHolder.listTitleTextView.setText(listTitle);

        // Allow for collapse/expand when the region TextView is clicked
        groupViewHolder.listTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getChildrenCount(listPosition) == 0) // If it has no subregions then toogle the CheckBox
                    groupViewHolder.regionCB.setChecked(!groupViewHolder.regionCB.isChecked());
                else {
                    // Uses the isExpanded value captured when this view was bound to choose
                    // between collapsing and expanding.
                    if (isExpanded)
                        mExpandableListView.collapseGroup(listPosition);
                    else
                        mExpandableListView.expandGroup(listPosition);
                }
            }
        });

        // If there are no sub-regions available the do not show the expand/collapse indicator
        if(getChildrenCount(listPosition) == 0) {
            // INVISIBLE rather than GONE keeps the indicator's space in the row layout.
            groupViewHolder.indicator.setVisibility(View.INVISIBLE);
        }
        else{
            // Handle the expand/collapse of the parent region group by clicking the expand/collapse indicator
            groupViewHolder.indicator.setVisibility(View.VISIBLE);
            // Set the proper indicator (expand/collapse)
            groupViewHolder.indicator.setImageResource((isExpanded) ? R.drawable.ic_expand_less_24dp: R.drawable.ic_expand_more_24dp);
            // Makes the same expand-or-collapse choice as the title click, but from the indicator
            // icon.
            groupViewHolder.indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isExpanded)
                        mExpandableListView.collapseGroup(listPosition);
                    else
                        mExpandableListView.expandGroup(listPosition);
                }
            });
        }

        return convertView;
    }

    /**
     * Create a ViewHolder for caching references to different views of the layout,
     * avoiding the need to repeatedly call the findViewById() at Group Views.
     * @param convertView View containing the needed components
     * @return New ViewHolder
     */
    private GroupViewHolder createGroupViewHolder(View convertView){
        GroupViewHolder groupViewHolder = new GroupViewHolder();
        groupViewHolder.listTitleTextView = convertView.findViewById(R.id.listTitle);
        groupViewHolder.regionCB = convertView.findViewById(R.id.regionCB);
        groupViewHolder.indicator = convertView.findViewById(R.id.groupIndicator);
        return groupViewHolder;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }



    // ViewHolders
    /**
     * Class used as a ViewHolder to store references to different views on the layout
     */
    private static class GroupViewHolder{
        public TextView listTitleTextView;
        public CheckBox regionCB ;
        public ImageView indicator;
    }

    /**
     * Class used as a ViewHolder to store references to different views on the layout
     */
    private static class ChildViewHolder{
        public TextView expandedListTextView;
        public CheckBox subregionCB ;
    }

}
