/*
 * Binds a list of Comment objects to chat-style rows and lets admins act on them over the network.
 * getView reuses or inflates a row and keeps its views in a ViewHolder. It aligns the bubble by
 * whether the comment is the user's own, then fills the text, a formatted time and the author
 * photo, which comes from the AppManager bitmap cache or from a DownloadAuthorPhoto task that
 * writes back into the holder. For admins, dialogs on each row call deleteComment,
 * changeAuthorStatus or deleteAuthorImage; each checks connectivity, sends a ConnManager request
 * and, on success, updates the list, cache or local records.
 */
package com.renlelia.app.controller.content.comments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnCallback;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller._library.util.CircleImageView;
import com.renlelia.app.controller._library.util.ConnectionUtil;
import com.renlelia.app.controller._library.util.DialogUtil;
import com.renlelia.app.controller._library.util.DrawableUtil;
import com.renlelia.app.controller.app.App;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.model.localDB.Comment;
import com.renlelia.app.model.localDB.Warning;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsAdapter extends BaseAdapter {

    public static final String TAG = "CommentsAdapter";

    /**
     * Held as an Activity so the constructor can reach its Application for injection,
     * deleteComment can cast it to CommentsActivity, and dialogs and popups have a window to
     * attach to.
     */
    private Activity context;
    /**
     * The constructor stores the caller's list by reference, and add and a confirmed delete change
     * it in place, so the caller sees those changes too. A null list makes the adapter report no
     * rows.
     */
    private final List<Comment> chatMessages;
    /**
     * Set by CommentsAdapter$$InjectAdapter during the constructor's inject call; getView, the
     * download task and the network methods all read it.
     */
    @Inject
    public AppManager appManager;

    /**
     * The activity's Application must be an App or the cast throws. Injection comes last, so
     * appManager is set before any row is bound.
     */
    public CommentsAdapter(Activity context, List<Comment> chatMessages) {
        this.context = context;
        this.chatMessages = chatMessages;
        ((App) context.getApplication()).inject(this);
    }

    /**
     * A null list counts as empty, so the list view asks for no rows and getItem's null result is
     * not dereferenced in getView.
     */
    public int getCount() {
        if (chatMessages != null)
            return chatMessages.size();
        else
            return 0;
    }

    /**
     * A position outside the list throws, as List.get does.
     */
    public Comment getItem(int position) {
        if (chatMessages != null)
            return chatMessages.get(position);
        else
            return null;
    }

    /**
     * The position doubles as the id, so a row's id shifts when an earlier comment is deleted.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row in a fixed order: holder, photo key, alignment, text and time, author name and
     * photo, then admin controls. Most properties are set in both branches of each check because a
     * recycled row still carries the previous comment's settings.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A new row is inflated and its child views are looked up once; a recycled row brings back
        // the holder stored in its tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.comment_list_item, null);
            holder = createViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        convertView.setTag(holder);

        final Comment message = getItem(position);
        // Recorded before any download starts so DownloadAuthorPhoto.onPostExecute can tell
        // whether this row still shows the same author when the image arrives.
        holder.photoKey = message.getAuthorPhotoUrl();

        final boolean isMe = message.isMe();
        setAlignment(holder, isMe);
        holder.txtMessage.setText(message.getMessage());
        Calendar calendar = Calendar.getInstance();
        // Stored times are parsed in the device locale as yyyy-MM-dd HH:mm:ss and shown as the
        // weekday name plus a 24-hour time. kk counts hours 1 to 24, so five minutes past midnight
        // appears as 24:05.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            calendar.setTime(sdf.parse(message.getDateTime()));
            SimpleDateFormat format = new SimpleDateFormat("EEEE  -  kk:mm");
            holder.txtInfo.setText(format.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Own comments hide the author name and photo; other comments show both, so visibility is
        // switched back on for a recycled row.
        if (isMe) {
            holder.authorTV.setVisibility(View.GONE);
        } else {
            holder.authorTV.setVisibility(View.VISIBLE);
            holder.authorTV.setText(message.getAuthorName());
        }

        if (isMe) {
            holder.authorPhotoCIV.setVisibility(View.GONE);
        } else {
            holder.authorPhotoCIV.setVisibility(View.VISIBLE);
            // A null or empty photo path falls back to the default image. Otherwise the memory
            // cache is tried first, and a download starts only on a miss.
            if (message.getAuthorPhotoUrl() != null && !message.getAuthorPhotoUrl().isEmpty()) {

                Bitmap bitmap = appManager.getBitmapFromCache(message.getAuthorPhotoUrl());
                if (bitmap != null)
                    holder.authorPhotoCIV.setImageBitmap(bitmap);
                else {
                    // The cache key is the relative photo path, while the download needs the full
                    // address, which is the url_uploads string plus that path. The same relative
                    // key is used later for caching and for removal.
                    String fullUrl = context.getString(R.string.url_uploads) + message.getAuthorPhotoUrl();
                    // The task writes to the holder when it finishes, unless the row has been
                    // recycled for another author's comment by then.
                    new DownloadAuthorPhoto(context, holder, message.getAuthorPhotoUrl()).execute(fullUrl);
                }
            } else
                holder.authorPhotoCIV.setImageResource(R.drawable.default_user_image);
        }

        // A tap opens a confirmation dialog; only its positive button reaches deleteComment, and
        // cancel just dismisses it.
        if (appManager.is_user_admin()) { // only admins can see it
            holder.deleteCommentIB.setVisibility(View.VISIBLE);
            holder.deleteCommentIB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.text_delete_comment_title))
                            .setMessage(context.getString(R.string.text_delete_comment_message))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The comment bound to this row, even if the list shifted
                                    // before the dialog was confirmed.
                                    deleteComment(message, position);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        // The photo's clickability follows admin status, and the branch below reads it back to
        // pick either an accent border with a popup listener or no border and no listener.
        holder.authorPhotoCIV.setClickable(appManager.is_user_admin());

        if (holder.authorPhotoCIV.isClickable()) {
            holder.authorPhotoCIV.setBorderWidth(5);
            holder.authorPhotoCIV.setBorderColor(ContextCompat.getColor(context, R.color.accent));
            final ViewHolder finalHolder = holder;
            holder.authorPhotoCIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(context, finalHolder.authorPhotoCIV);
                    popupMenu.getMenuInflater().inflate(R.menu.admin_popup, popupMenu.getMenu());

                    // The delete-image entry is visible only when the author has a photo path.
                    MenuItem popupItem = popupMenu.getMenu().findItem(R.id.deleteImage);

                    if (message.getAuthorPhotoUrl() != null && !message.getAuthorPhotoUrl().isEmpty())
                        popupItem.setVisible(true);
                    else
                        popupItem.setVisible(false);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            int itemId = item.getItemId();
                            if (itemId == R.id.changeStatus) {
                                // A one-element array lets the anonymous choice listener record
                                // the selection. It starts at 0 to match the initially checked
                                // item, so pressing send without choosing sends status 0.
                                final int[] status = {0};
                                AlertDialog.Builder singleChoiceAlert = new AlertDialog.Builder(context);
                                // Not cancelable, so back or an outside touch leaves it open; only
                                // send or cancel closes it.
                                singleChoiceAlert.setTitle(R.string.text_users_admin_title)
                                        .setCancelable(false)
                                        .setSingleChoiceItems(R.array.account_status, 0, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                status[0] = i;
                                            }
                                        })
                                        .setPositiveButton(R.string.action_send, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                changeAuthorStatus(message, status[0]);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        });
                                AlertDialog singleChoiceDialog = singleChoiceAlert.create();
                                singleChoiceDialog.show();

                            } else if (itemId == R.id.deleteImage) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.text_users_admin_title))
                                        .setMessage(context.getString(R.string.text_users_admin_delete_image_message) + "\n" + message.getAuthorName())
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                deleteAuthorImage(message, position);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                            // Returns true, marking the click as handled, for every item,
                            // including any that neither branch matches.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        } else {
            // Non-admin rows get no border colour, zero width and no click listener, which undoes
            // an admin setup on the same view.
            holder.authorPhotoCIV.setBorderWidth(0);
            holder.authorPhotoCIV.setBorderColor(ContextCompat.getColor(context, R.color.transparent));
            holder.authorPhotoCIV.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * Asks the server to set the status of the comment's author, identified by comment id and the
     * account's access token. On success the index picks its label from the same account_status
     * array the dialog listed, so index 1 shows that array's second entry in upper case. Without
     * internet nothing is sent and an error dialog appears instead.
     */
    private void changeAuthorStatus(final Comment comment, int state) {
        if (ConnectionUtil.hasInternet(context)) {

            ConnManager connManager = new ConnManager(context);
            connManager.changeAuthorStatusByComment(String.valueOf(comment.getComment_id()),
                    appManager.getAccount().getAccessToken(), state, new ConnCallback() {
                        @Override
                        public void callback(int requestError, HashMap<String, String> headers, JSONObject response) {
                            if (requestError == ConnManager.API_OK) {
                                // OK
                                String[] array = context.getResources().getStringArray(R.array.account_status);
                                DialogUtil.alertDialog_INFO(context, context.getString(R.string.api_change_warning_author_status_ok) + "\n" + array[state].toUpperCase()).show();
                            } else {
                                // Known ConnManager codes map to fixed toast messages. Any other
                                // code shows the server's code and error fields, or a generic
                                // message if either field is missing, and shows nothing when the
                                // response is null.
                                switch (requestError) {
                                    case ConnManager.API_TIME_OUT:
                                        Toast.makeText(context, context.getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                                        break;
                                    case ConnManager.API_NO_CONNECTION:
                                        Toast.makeText(context, context.getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                                        break;
                                    case ConnManager.API_SERVER:
                                        Toast.makeText(context, context.getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                                        break;
                                    case ConnManager.API_AUTH_FAILURE:
                                        Toast.makeText(context, context.getString(R.string.api_admin_auth_failure), Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        if (response != null)
                                            try {
                                                Toast.makeText(context, "ERROR: " + response.getString("code") + ": " + response.getString("error"), Toast.LENGTH_SHORT).show();
                                            } catch (JSONException e) {
                                                Toast.makeText(context, context.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();
                                            }
                                        break;
                                }
                            }
                        }
                    });
        } else
            DialogUtil.alertDialog_ERROR(context, context.getString(R.string.error_internet_disconnected)).show();
    }

    /**
     * Asks the server to remove the photo of the comment's author, identified by comment id and
     * access token. On success, local copies of that photo are dropped and the rows are redrawn.
     */
    private void deleteAuthorImage(final Comment comment, final int position) {
        if (ConnectionUtil.hasInternet(context)) {

            ConnManager connManager = new ConnManager(context);
            connManager.deleteProfilePhotoByComment(String.valueOf(comment.getComment_id()),
                    appManager.getAccount().getAccessToken(), new ConnCallback() {
                        @Override
                        public void callback(int requestError, HashMap<String, String> headers, JSONObject response) {
                            if (requestError == ConnManager.API_OK) {
                                // OK
                                String url = comment.getAuthorPhotoUrl();
                                // Cleanup needs a photo path, but the refresh and the success
                                // dialog happen even without one.
                                if (url != null && !url.isEmpty()) {
                                    // The relative path is the same key getView and
                                    // DownloadAuthorPhoto used for the memory cache, so the next
                                    // bind misses and falls through to the stored records.
                                    appManager.removeBitmapFromCache(url);
                                    Warning.deleteAuthorPhoto(url);
                                    Comment.deleteAuthorPhoto(url);
                                }
                                notifyDataSetChanged();
                                DialogUtil.alertDialog_INFO(context, context.getString(R.string.api_delete_warning_author_photo_ok)).show();
                            } else {
                                // Failure handling matches changeAuthorStatus: fixed messages for
                                // known codes, server fields for any other code.
                                switch (requestError) {
                                    case ConnManager.API_TIME_OUT:
                                        Toast.makeText(context, context.getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                                        break;
                                    case ConnManager.API_NO_CONNECTION:
                                        Toast.makeText(context, context.getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                                        break;
                                    case ConnManager.API_SERVER:
                                        Toast.makeText(context, context.getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                                        break;
                                    case ConnManager.API_AUTH_FAILURE:
                                        Toast.makeText(context, context.getString(R.string.api_admin_auth_failure), Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        if (response != null)
                                            try {
                                                Toast.makeText(context, "ERROR: " + response.getString("code") + ": " + response.getString("error"), Toast.LENGTH_SHORT).show();
                                            } catch (JSONException e) {
                                                Toast.makeText(context, context.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();
                                            }
                                        break;
                                }
                            }
                        }
                    });
        } else
            DialogUtil.alertDialog_ERROR(context, context.getString(R.string.error_internet_disconnected)).show();
    }

    /**
     * The list entry is removed and the local record deleted only after the server confirms.
     */
    private void deleteComment(final Comment comment, final int position) {
        // Nothing is sent without a connection; the request carries the comment id and the
        // account's access token.
        if (ConnectionUtil.hasInternet(context)) {

            ConnManager connManager = new ConnManager(context);
            connManager.deleteComment(String.valueOf(comment.getComment_id()), appManager.getAccount().getAccessToken(), new ConnCallback() {
                @Override
                public void callback(int requestError, HashMap<String, String> headers, JSONObject response) {
                    if (requestError == ConnManager.API_OK) {
                        // OK
                        chatMessages.remove(comment);
                        comment.delete();
                        // When the last comment goes, the activity's empty-state view is shown;
                        // this cast needs the adapter's activity to be a CommentsActivity.
                        if (chatMessages.size() == 0) {
                            ((CommentsActivity) context).getmNoComments().setVisibility(View.VISIBLE);
                        }
                        // Runs after the list change so the list view redraws without the removed
                        // row.
                        notifyDataSetChanged();
                        Toast.makeText(context, context.getString(R.string.api_delete_comment_ok), Toast.LENGTH_SHORT).show();
                    } else {
                        // Same failure handling as in changeAuthorStatus.
                        switch (requestError) {
                            case ConnManager.API_TIME_OUT:
                                Toast.makeText(context, context.getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                                break;
                            case ConnManager.API_NO_CONNECTION:
                                Toast.makeText(context, context.getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                                break;
                            case ConnManager.API_SERVER:
                                Toast.makeText(context, context.getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                                break;
                            case ConnManager.API_AUTH_FAILURE:
                                Toast.makeText(context, context.getString(R.string.api_admin_auth_failure), Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                if (response != null)
                                    try {
                                        Toast.makeText(context, "ERROR: " + response.getString("code") + ": " + response.getString("error"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        Toast.makeText(context, context.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                break;
                        }
                    }
                }
            });
        } else
            DialogUtil.alertDialog_ERROR(context, context.getString(R.string.error_internet_disconnected)).show();
    }

    /**
     * Appends without notifying observers, so nothing redraws until notifyDataSetChanged is
     * called. Unlike getCount, this needs a non-null list.
     */
    public void add(Comment comment) {
        chatMessages.add(comment);
    }

    /**
     * Appends all entries in order, with the same notify and non-null rules as the single add.
     */
    public void add(List<Comment> comments) {
        chatMessages.addAll(comments);
    }

    /**
     * Lays out a row by ownership. Other people's comments use in_message_bg against the right
     * edge, and own comments use out_message_bg at the left. In both cases the delete button stays
     * right and the photo stays at the bottom, while the author name takes the side opposite the
     * message text.
     */
    private void setAlignment(ViewHolder holder, boolean isMe) {
        if (!isMe) {
            holder.contentWithBG.setBackgroundResource(R.drawable.in_message_bg);

            // These casts need contentWithBG and the other children below to sit in LinearLayout
            // parents, where gravity acts as layout gravity.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.contentWithBG.setLayoutParams(layoutParams);

            // content's parent must be a RelativeLayout for this cast to hold.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            // The opposite rule is cleared first because a reused row keeps the rules from its
            // last binding; with both left and right set, content would stretch across the parent.
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.content.setLayoutParams(lp);
            layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.txtMessage.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.txtInfo.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.deleteCommentIB.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.deleteCommentIB.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.authorTV.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.authorTV.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.authorPhotoCIV.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM;
            holder.authorPhotoCIV.setLayoutParams(layoutParams);

        } else {
            holder.contentWithBG.setBackgroundResource(R.drawable.out_message_bg);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.contentWithBG.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            // Mirror of the other branch: clear the right rule, then align left.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.content.setLayoutParams(lp);
            layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.txtMessage.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.txtInfo.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.deleteCommentIB.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.deleteCommentIB.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.authorTV.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.authorTV.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.authorPhotoCIV.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM;
            holder.authorPhotoCIV.setLayoutParams(layoutParams);
        }
    }

    /**
     * Looks up each child once per inflated row so later binds avoid repeated searches. An id
     * missing from comment_list_item leaves its field null.
     */
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtMessage = (TextView) v.findViewById(R.id.txtMessage);
        holder.content = (LinearLayout) v.findViewById(R.id.content);
        holder.contentWithBG = (LinearLayout) v.findViewById(R.id.contentWithBackground);
        holder.txtInfo = (TextView) v.findViewById(R.id.txtInfo);
        holder.authorTV = (TextView) v.findViewById(R.id.authorTV);
        holder.deleteCommentIB = (ImageButton) v.findViewById(R.id.delete_commentIB);
        holder.authorPhotoCIV = (CircleImageView) v.findViewById(R.id.authorPhotoCIV);
        return holder;
    }

    /**
     * Stored as the row's tag. photoKey holds the photo path last bound to the row, and a finished
     * download compares its own key against it.
     */
    private static class ViewHolder {
        public TextView txtMessage;
        public TextView txtInfo;
        public LinearLayout content;
        public LinearLayout contentWithBG;
        public TextView authorTV;
        public ImageButton deleteCommentIB;
        public CircleImageView authorPhotoCIV;
        public String photoKey;
    }

    /**
     * An inner class, not static, so onPostExecute can reach the adapter's appManager cache. Its
     * only parameter is the full photo address, and it keeps the relative key and the holder that
     * started it.
     */
    class DownloadAuthorPhoto extends AsyncTask<String, Void, Bitmap> {
        private Context context;
        private ViewHolder holder;
        private String key;

        public DownloadAuthorPhoto(Context context, ViewHolder holder, String key) {
            this.context = context;
            this.holder = holder;
            this.key = key;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                String url = params[0];
                bitmap = DrawableUtil.bitmapFromUrlMaxSize(url, 40, 40);
            } catch (Exception e) {
                return null;
            }
            return bitmap;
        }

        /**
         * The bitmap is cached under its key even when the row now shows someone else, so the next
         * bind for that author hits the cache. A failed download touches the row only if it still
         * shows this author.
         */
        protected void onPostExecute(Bitmap result) {
            // A row recycled meanwhile for another author's comment keeps that comment's photo.
            boolean sameAuthor = key.equals(holder.photoKey);
            if (result != null) {
                if (sameAuthor)
                    holder.authorPhotoCIV.setImageBitmap(result);
                appManager.addBitmapToCache(key, result);
            } else if (sameAuthor)
                holder.authorPhotoCIV.setImageResource(R.drawable.default_user_image);
        }
    }
}
