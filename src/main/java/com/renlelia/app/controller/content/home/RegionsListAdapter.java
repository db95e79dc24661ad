/*
 * Shows one row per region with its total and new warning counts, and keeps the rows sorted so
 * regions with the most new warnings come first. The constructor builds a Region for every name.
 * It counts warnings through Warning's subregion methods when the name is a listed subregion and
 * through its region methods otherwise, and getRegionIfSubregion supplies the parent region key.
 * Rows show a progress bar until swap(true) records that server data has arrived and recounts
 * every region. swap then resorts the rows with reorder(0) and refreshes the list. Clicking a row
 * passes the region's name to the fragment listener.
 */
package com.renlelia.app.controller.content.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renlelia.app.R;
import com.renlelia.app.model.localDB.Warning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link RecyclerView.Adapter} that can display regions.
 */
public class RegionsListAdapter extends RecyclerView.Adapter<RegionsListAdapter.ViewHolder> {

    /**
     * Working list of rows; its order is the display order, and both the constructor's sort and
     * reorder rewrite it in place.
     */
    private List<Region> mRegions;
    private final RegionsListFragment.OnListFragmentInteractionListener mListener;
    /**
     * Used for resource arrays, strings and Toasts, and passed to the Warning subregion counters.
     */
    private Context mContext;
    /**
     * Stays false until swap(true) is called. While false, bound rows hide their counts behind a
     * progress bar, even though the constructor has already computed them.
     */
    private boolean mUpdatedFromServer;

    public RegionsListAdapter(List<String> items, RegionsListFragment.OnListFragmentInteractionListener listener, Context context) {
        mListener = listener;
        mContext = context;
        mUpdatedFromServer = false;

        // Check if this is a subregion and count warnings and new warnings from their respective subregions
        Set<String> subRegions = new HashSet<>(Arrays.asList(mContext.getResources().getStringArray(R.array.subregions_values)));

        // Regions keep the order of items until the sort below runs.
        mRegions = new ArrayList<>();
        for(String region : items){
            Region newRegion = new Region(region);
            // Exact, case-sensitive membership in subregions_values decides which pair of Warning
            // counters is used. The subregion counters receive both the parent region key from
            // getRegionIfSubregion and the name itself.
            if(subRegions.contains(newRegion.getRegionName())){
                newRegion.setTotalWarnings(Warning.countWarningsFromSubregion(getRegionIfSubregion(newRegion.getRegionName()), newRegion.getRegionName(), mContext));
                newRegion.setTotalNewWarnings(Warning.countNewWarningsFromSubregion(getRegionIfSubregion(newRegion.getRegionName()), newRegion.getRegionName(), mContext));
            }
            else {
                // Count warnings and new warnings from their respective regions
                newRegion.setTotalWarnings(Warning.countWarningsFromRegion(newRegion.getRegionName()));
                newRegion.setTotalNewWarnings(Warning.countNewWarningsFromRegion(newRegion.getRegionName()));
            }
            mRegions.add(newRegion);
        }

        // Order regions
        Collections.sort(mRegions, new Comparator<Region>() {
            @Override
            public int compare(Region r1, Region r2) {
                // Alphabetic order in case of tie.
                if(r1.getTotalNewWarnings() != r2.getTotalNewWarnings()) {
                    // Sorts descending by new warnings. For example, A with 3, B with 0 and C with
                    // 3 sorts to A, C, B, with the A/C tie broken by String.compareTo, which is
                    // case-sensitive.
                    return (r1.getTotalNewWarnings()  > r2.getTotalNewWarnings() ? -1 : 1);
                }
                else{
                    // When they have the same number of new warnings, order alphabetically
                    return r1.getRegionName().compareTo(r2.getRegionName());
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.region_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The Region is stored on the holder so the click listener reads whichever region the
        // recycled holder shows at the moment of the click.
        holder.mRegion = mRegions.get(position);

        // Set the region name
        holder.mRegionNameTV.setText(getRegionTitle(holder.mRegion.getRegionName()));

        // Only change the number of warnings if they have been updated in the server.
        if(mUpdatedFromServer) {
            holder.mWarningsQuantityPB.setVisibility(View.GONE);
            holder.mWarningsQuantityTV.setVisibility(View.VISIBLE);
            // Set the total warnings count
            holder.mWarningsQuantityTV.setText(String.valueOf(holder.mRegion.getTotalWarnings()));
            // Set the total new warnings count
            if (holder.mRegion.totalNewWarnings > 0) {
                // New warnings
                holder.mNewCounterTV.setVisibility(View.VISIBLE);
                // The suffix fills the second placeholder of text_new_counter. A count of 1 gets
                // an empty suffix and any other count gets s, so 3 new warnings format with 3 and
                // s.
                String plural = (holder.mRegion.getTotalNewWarnings() == 1 ? "" : "s");
                holder.mNewCounterTV.setText(String.format(mContext.getString(R.string.text_new_counter), holder.mRegion.getTotalNewWarnings(), plural));
            } else // No new warnings
                holder.mNewCounterTV.setVisibility(View.GONE);
        }
        else{ // To be shown until warnings from server are fetched
            holder.mWarningsQuantityPB.setVisibility(View.VISIBLE);
            holder.mWarningsQuantityTV.setVisibility(View.GONE);
            // Clearing the text means a recycled holder never keeps an earlier row's count, even
            // while that count is hidden.
            holder.mWarningsQuantityTV.setText("");
            // No new warnings
            holder.mNewCounterTV.setVisibility(View.GONE);
        }

        // A new listener is set on every bind and replaces the one from the holder's previous
        // position.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, clicks are ignored.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the fragment is attached to
                    // one) that an item has been selected.
                    mListener.onRegionsListInteraction(holder.mRegion.getRegionName());
                }
            }
        });
    }

    /**
     * Translates a region's name to it's translated title.
     * @param region The region name
     * @return The region title or null if not found
     */
    private String getRegionTitle(String region){
        // Titles and values are parallel arrays, so a match at values index i returns titles index
        // i. Both arrays must list regions in the same order. Matching ignores case.
        String[] availableRegionsTitlesArray = mContext.getResources().getStringArray(R.array.pref_regions_titles);
        String[] availableRegionsValuesArray = mContext.getResources().getStringArray(R.array.pref_regions_values);
        for(int i = 0; i < availableRegionsValuesArray.length; i++) {
            // Return the translated region title
            if (availableRegionsValuesArray[i].equalsIgnoreCase(region))
                return availableRegionsTitlesArray[i];
        }

        // A region might be a subregion, look for it's title.
        String[] availableSubRegionsTitlesArray = mContext.getResources().getStringArray(R.array.subregions_titles);
        // When no region value matched, the subregion arrays are searched with the same
        // parallel-index rule.
        String[] availableSubRegionsValuesArray = mContext.getResources().getStringArray(R.array.subregions_values);
        for(int i = 0; i < availableSubRegionsValuesArray.length; i++) {
            // Return the translated region title
            if (availableSubRegionsValuesArray[i].equalsIgnoreCase(region))
                return availableSubRegionsTitlesArray[i];
        }

        // Reached when the name is in neither values array; onBindViewHolder passes the null
        // straight to setText.
        return null;
    }


    /**
     * Updates the warnings counters of the regions, reorders them and refreshes the list.
     * @param isUpdatedFromServer True only after fetching new data from the server.
     */
    public void swap(boolean isUpdatedFromServer){
        // Stored first so the notifyDataSetChanged below rebinds rows in the new display mode.
        mUpdatedFromServer = isUpdatedFromServer;

        // Recount the region's warnings once they have been updated from the server.
        if(mUpdatedFromServer){
            // Recounting repeats the constructor's logic for every row. When the flag is false,
            // the counts stay as they were and only the order and the views are refreshed.
            Set<String> subRegions = new HashSet<>(Arrays.asList(mContext.getResources().getStringArray(R.array.subregions_values)));
            for (Region region: mRegions) {
                if(subRegions.contains(region.getRegionName())){ // This region allows for subregion selection, it might have subregions selected.
                    region.setTotalWarnings(Warning.countWarningsFromSubregion(getRegionIfSubregion(region.getRegionName()), region.getRegionName(), mContext));
                    region.setTotalNewWarnings(Warning.countNewWarningsFromSubregion(getRegionIfSubregion(region.getRegionName()), region.getRegionName(), mContext));
                }
                else{
                    // Count warnings and new warnings from their respective regions.
                    region.setTotalWarnings(Warning.countWarningsFromRegion(region.getRegionName()));
                    region.setTotalNewWarnings(Warning.countNewWarningsFromRegion(region.getRegionName()));
                }
            }
        }

        // Regions must be reordered and their view updated.
        reorder(0);
        // The list is always resorted by new warnings, whatever order an earlier reorder(1) set.
        // reorder already notifies for a non-empty list, so this call refreshes the views a second
        // time. For an empty list, reorder shows the empty-list Toast first.
        notifyDataSetChanged();
    }


    /**
     * Sorts the regions.
     * @param orderMethod 0 to sort by new warnings, 1 to sort by new warnings and then total warnings
     */
    public void reorder(int orderMethod){

        if(mRegions != null) {

            // Check if regions list is empty
            if (!mRegions.isEmpty()) {
                // Any orderMethod other than 0 or 1 leaves the order untouched but still refreshes
                // the views.
                if (orderMethod == 0) {
                    // Order regions by new warnings
                    Collections.sort(mRegions, new Comparator<Region>() {
                        @Override
                        public int compare(Region r1, Region r2) {
                            // Alphabetic order in case of tie.
                            if (r1.getTotalNewWarnings() != r2.getTotalNewWarnings()) {
                                return (r1.getTotalNewWarnings() > r2.getTotalNewWarnings() ? -1 : 1);
                            } else {
                                // When they have the same number of new warnings, order alphabetically
                                return r1.getRegionName().compareTo(r2.getRegionName());
                            }
                        }
                    });
                } else if (orderMethod == 1) {
                    // Order regions by total warnings
                    Collections.sort(mRegions, new Comparator<Region>() {
                        @Override
                        public int compare(Region r1, Region r2) {
                            // Alphabetic order in case of tie.
                            if (r1.getTotalNewWarnings() != r2.getTotalNewWarnings()) {
                                return (r1.getTotalNewWarnings() > r2.getTotalNewWarnings() ? -1 : 1);
                            } else {
                                // When they have the same number of new warnings, order by total warnings
                                if (r1.getTotalWarnings() != r2.getTotalWarnings()) {
                                    // Method 1 adds a second key to method 0: among regions with
                                    // equal new warnings, more total warnings come first. For
                                    // example, (2 new, 9 total) sorts before (2 new, 4 total), and
                                    // only full ties fall back to the name.
                                    return (r1.getTotalWarnings() > r2.getTotalWarnings() ? -1 : 1);
                                } else {
                                    // When they have the same number of warnings, order alphabetically
                                    return r1.getRegionName().compareTo(r2.getRegionName());
                                }
                            }
                        }
                    });

                }
                // Invalidate list view
                notifyDataSetChanged();
            } else {
                // Reached only for an empty, non-null list; the views are not refreshed in that
                // case.
                Toast.makeText(mContext, mContext.getString(R.string.text_empty_list), Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public int getItemCount() {
        // mRegions is only sorted and recounted after construction, never added to or shrunk, so
        // this equals the number of names given to the constructor.
        return mRegions.size();
    }

    /**
     * View Holder pattern
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Reassigned on every bind and read by the row's click listener.
         */
        public Region mRegion;
        public final View mView;
        public final TextView mRegionNameTV;
        public final TextView mNewCounterTV;
        public final TextView mWarningsQuantityTV;
        public final ProgressBar mWarningsQuantityPB;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mRegionNameTV = view.findViewById(R.id.regionNameTV);
            mNewCounterTV = view.findViewById(R.id.newCounterTV);
            mWarningsQuantityTV = view.findViewById(R.id.warningsQuantityTV);
            mWarningsQuantityPB = view.findViewById(R.id.warningsQuantityPB);
        }
    }

    /**
     * Class for storing region data
     */
    private class Region {
        /**
         * Both counts start at 0 until the adapter sets them.
         */
        private String regionName;
        private int totalWarnings;
        private int totalNewWarnings;

        public Region(String _regionName){
            regionName = _regionName;
        }

        public Region(String _regionName, int _totalWarnings, int _totalNewWarnings){
            regionName = _regionName;
            totalWarnings = _totalWarnings;
            totalNewWarnings = _totalNewWarnings;
        }

        public String getRegionName() { return regionName; }
        public void setRegionName(String _regionName) { regionName = _regionName; }

        public int getTotalWarnings() { return totalWarnings; }
        public void setTotalWarnings(int _totalWarnings) { totalWarnings = _totalWarnings; }

        public int getTotalNewWarnings() { return totalNewWarnings; }
        public void setTotalNewWarnings(int _totalNewWarnings) { totalNewWarnings = _totalNewWarnings; }
    }

    /**
     * Find out the region name for a subregion
     * @param subRegion SubRegion name.
     * @return The subregion if this is not really a subregion, otherwise the subregion's region
     * or, if no region is found, the subregion's translated title.
     */
    public String getRegionIfSubregion(String subRegion){
        // Starting from the input means a name found among pref_regions_values is returned
        // unchanged.
        String regionName = subRegion; // Assume it is an actual region.

        // Get the available regions
        Set<String> availableRegions = new HashSet<>(Arrays.asList(mContext.getResources().getStringArray(R.array.pref_regions_values)));

        if(!availableRegions.contains(subRegion)) // Means this is actually a subregion, retrieve its region
        {
            // First retrieve the translated subregion and look for it.
            String[] availableSubRegionsTitlesArray = mContext.getResources().getStringArray(R.array.subregions_titles);
            // Values and titles are parallel arrays. A case-insensitive value match replaces the
            // name with the title at the same index, because the per-region arrays searched below
            // list titles.
            String[] availableSubRegionsValuesArray = mContext.getResources().getStringArray(R.array.subregions_values);
            for(int i = 0; i < availableSubRegionsValuesArray.length; i++) {
                // Use the translated region title
                if (availableSubRegionsValuesArray[i].equalsIgnoreCase(regionName))
                    regionName = availableSubRegionsTitlesArray[i];
            }

            // Find out which array includes this subregion. First retrieve all the arrays
            String[] arrays = mContext.getResources().getStringArray(R.array.subRegions_arrays);

            for(int i = 0; i < arrays.length; i++)
            {
                // Each entry of subRegions_arrays is a resource name resolved at run time with
                // getIdentifier. Every entry must name an existing string array, because an id of
                // 0 makes getStringArray throw Resources.NotFoundException.
                int resourceId = mContext.getResources().getIdentifier(arrays[i], "array", mContext.getPackageName());
                // Containment uses exact equals, so unlike the lookups above, the title must match
                // the array entry in case too.
                String[] subRegions = mContext.getResources().getStringArray(resourceId);
                // Check if this array contains the translated subregion
                if(Arrays.asList(subRegions).contains(regionName))
                {
                    // We have found where this subregion is.
                    switch (arrays[i])
                    {
                        // Maps the array's resource name to a region key; for example, a title
                        // found in lugo_subregions_titles yields lugo. The loop has no break, so
                        // if several arrays contain the title, the last one wins. An array name
                        // missing from this switch leaves the title as the result.
                        case "coruna_subregions_titles":
                            regionName = "lacoruna";
                            break;
                        case "pontevedra_subregions_titles":
                            regionName = "pontevedra";
                            break;
                        case "lugo_subregions_titles":
                            regionName = "lugo";
                            break;
                        case "orense_subregions_titles":
                            regionName = "orense";
                            break;
                        case "asturias_subregions_titles":
                            regionName = "asturias";
                            break;
                        case "cantabria_subregions_titles":
                            regionName = "cantabria";
                            break;
                        case "guipuzcoa_subregions_titles":
                            regionName = "guipuzcoa";
                            break;
                        case "navarra_subregions_titles":
                            regionName = "navarra";
                            break;
                        case "barcelona_subregions_titles":
                            regionName = "barcelona";
                            break;
                        case "tarragona_subregions_titles":
                            regionName = "tarragona";
                            break;
                        case "burgos_subregions_titles":
                            regionName = "burgos";
                            break;
                        case "valladolid_subregions_titles":
                            regionName = "valladolid";
                            break;
                        case "leon_subregions_titles":
                            regionName = "leon";
                            break;
                        case "madrid_subregions_titles":
                            regionName = "madrid";
                            break;
                        case "murcia_subregions_titles":
                            regionName = "murcia";
                            break;
                        case "toledo_subregions_titles":
                            regionName = "toledo";
                            break;
                        case "sevilla_subregions_titles":
                            regionName = "sevilla";
                            break;
                        case "huelva_subregions_titles":
                            regionName = "huelva";
                            break;
                        case "almeria_subregions_titles":
                            regionName = "almeria";
                            break;
                        case "jaen_subregions_titles":
                            regionName = "jaen";
                            break;
                        case "cadiz_subregions_titles":
                            regionName = "cadiz";
                            break;
                        case "granada_subregions_titles":
                            regionName = "granada";
                            break;
                        case "cordoba_subregions_titles":
                            regionName = "cordoba";
                            break;
                        case "malaga_subregions_titles":
                            regionName = "malaga";
                            break;
                        case "baleares_subregions_titles":
                            regionName = "islasbaleares";
                            break;
                        case "tenerife_subregions_titles":
                            regionName = "tenerife";
                            break;
                        case "las_palmas_subregions_titles":
                            regionName = "laspalmas";
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // There are three possible results. It returns the input for a region value or an unknown
        // name, the parent region key when the title was found in a listed array, and the
        // translated title otherwise.
        return regionName;
    }

}
