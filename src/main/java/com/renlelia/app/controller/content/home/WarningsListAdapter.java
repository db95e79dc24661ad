/*
 * Drives a RecyclerView that mixes warning cards with ad rows. It binds each card, plays warning
 * audio, downloads images and runs the per-warning actions that call the server. One List<Object>
 * holds Warning and Adversating items in display order, and view types, binding and every notify
 * call index into it. After the warnings change, their Warning-only subset is pushed to the
 * injected AppManager, which also acts as the bitmap cache that the AsyncTask downloaders fill and
 * the binder reads first. Ads are taken out before the list is sorted or refilled and placed again
 * afterwards by addAds. One MediaPlayer and one MediaController serve every row, so starting an
 * audio clip resets whatever was playing.
 */
package com.renlelia.app.controller.content.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnCallback;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller._library.util.CircleImageView;
import com.renlelia.app.controller._library.util.ConnectionUtil;
import com.renlelia.app.controller._library.util.DialogUtil;
import com.renlelia.app.controller._library.util.DrawableUtil;
import com.renlelia.app.controller.app.App;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.controller.content.comments.CommentsActivity;
import com.renlelia.app.controller.content.map.MapActivity;
import com.renlelia.app.model.localDB.Adversating;
import com.renlelia.app.model.localDB.Comment;
import com.renlelia.app.model.localDB.Warning;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Random;

import javax.inject.Inject;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is also the controller's MediaPlayerControl and the player's prepared and completion
 * listener, so the controller's buttons act directly on mPlayer and the player's events come back
 * here.
 */
public class WarningsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
                                  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaController.MediaPlayerControl {
    public static final String TAG = "WarningsListAdapter";

    /**
     * Filled by the App injector inside the constructor and null until that call returns. It
     * supplies the admin flag, the last created and deleted warning ids, the shared warning list
     * and the bitmap cache.
     */
    @Inject public AppManager appManager;
    private Context mContext;
    /**
     * Warning and Adversating objects in display order. Adapter positions, getItemViewType and
     * every notify call refer to indexes in this one list, so any insert or removal here must be
     * matched by a notify call.
     */
    private List<Object> mWarningsList;
    /**
     * Sent with every ConnManager request made from the card menus and the admin popup.
     */
    private String accessToken;
    /**
     * The last list given to addAds, kept so that swap, reorder and hideSecondaryPub(false) can
     * place the same ads again after the warnings change.
     */
    private List<Adversating> mAdversatingList;

    /**
     * One player for all rows. Each audio click calls reset before setting a new source, which
     * stops any clip already playing.
     */
    private MediaPlayer mPlayer;
    private MediaController mController;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the adapter. onPrepared uses it to touch the controller on that thread.
     */
    private Handler handler = new Handler();

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder. The three values must stay distinct.
     */
    private static final int CONTENT_TYPE = 0;
    private static final int AD_TYPE = 1;
    private static final int GOOGLE_AD_TYPE = 2;

    /**************************************
     * initialization
     **************************************/

    public WarningsListAdapter(List<Warning> warningsList, Context context, String accessToken) {
        // Copies the warnings into a new ArrayList<Object> so ads can later be inserted between
        // them without altering a List<Warning>.
        List<Object> list = new ArrayList<>();
        list.addAll(removePossibleWarningDuplicates(warningsList));
        mWarningsList = list;

        // The context must be an Activity whose Application is App, because the injection casts
        // both. Injection fills appManager, and warningsToManager uses it on the next line.
        mContext = context;
        ((App) ((Activity)context).getApplication()).inject(this);
        // Publishes the first set of warnings to the manager. It dereferences appManager, so it
        // has to come after the injection.
        warningsToManager();

        this.accessToken = accessToken;

        // Stream type and both listeners are set once here. The audio click handler only resets
        // the player and prepares a new source, relying on this setup.
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);

        // The controller starts with no anchor view. The audio click handler anchors it to the
        // activity's main content before each clip.
        mController = new MediaController(context);
        mController.setMediaPlayer(this);
    }

    /**
     * Accessors that let the owning screen reach the shared player and controller.
     */
    public MediaPlayer getmPlayer() { return mPlayer; }
    public MediaController getmController() { return mController; }

    /**
     * Rebuilds the manager's warning list from the Warning entries only, skipping ads and keeping
     * the current display order. It runs from the constructor, from swap and from the menu actions
     * that delete or edit a warning, but not from reorder, validate or finish.
     */
    private void warningsToManager() {
        List<Warning> warningsToManager = new ArrayList<>();
        for (Object content : mWarningsList) {
            if (content instanceof Warning)
                warningsToManager.add((Warning) content);
        }
        appManager.setWarningsList(warningsToManager);
    }

    /**
     * Drops one duplicate of the warning the user created last. If that token appears twice, the
     * first copy stays and the second is removed through the given list's iterator, so the
     * caller's list shrinks too. The loop stops after that single removal. Nothing changes when
     * appManager is unset, the stored id is 0 or the list has at most one item. Example: tokens
     * [7, 3, 7, 7] with last id 7 become [7, 3, 7].
     */
    private List<Warning> removePossibleWarningDuplicates(List<Warning> warnings) {
        if (appManager == null || appManager.getLast_created_warning_id() == 0 || warnings.size() <= 1)
            return warnings;
        else {
            int exceptionWarningToken = appManager.getLast_created_warning_id();
            boolean exception = false;
            for (Iterator<Warning> it = warnings.iterator(); it.hasNext(); ) {
                if (it.next().getWarningToken() == exceptionWarningToken) {
                    // The flag records that the first match has been seen; only a later match is
                    // removed.
                    if (!exception) exception = true;
                    else {
                        it.remove();
                        break;
                    }
                }
            }
            return warnings;
        }
    }

    /**************************************
     * Refresh list
     **************************************/

    public void swap(List<Warning> warningsList) {
        // Clears and refills the same list object instead of replacing it, so any ads in it are
        // dropped as well. The new warnings are deduplicated and synced to the manager before the
        // full redraw.
        mWarningsList.clear();
        mWarningsList.addAll(removePossibleWarningDuplicates(warningsList));
        warningsToManager();
        notifyDataSetChanged();
        // Ads are placed again only when an earlier addAds call left a non-empty list. addAds
        // notifies each insertion itself.
        if (mAdversatingList != null && mAdversatingList.size() > 0)
            addAds(mAdversatingList);
    }

    /**************************************
     * Ordenación de la lista
     **************************************/

    public void reorder(final int typeOrder) {
        // A null list does nothing and an empty one only shows a toast. Otherwise typeOrder picks
        // the key: 0 puts the newest creation date first, 1 puts the most spam reports first, and
        // any other value puts the most finish reports first.
        if (mWarningsList != null) {
            if (!mWarningsList.isEmpty()) {
                // The ads are taken out for the sort and put back after it, as swap does: an ad
                // equal to every warning would make the order intransitive.
                hideSecondaryPub(true);
                if (typeOrder == 0)
                    Collections.sort(mWarningsList, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            // Warnings are cast without a type check, so this relies on every
                            // non-ad entry being a Warning.
                            if (o1 instanceof Adversating || o2 instanceof Adversating)
                                return 0;
                            // Compares o2 against o1, so later creation dates come first.
                            // Collections.sort is stable, so warnings with equal keys keep their
                            // previous relative order.
                            return ((Warning)o2).getCreationDate().compareTo(((Warning)o1).getCreationDate());
                        }
                    });

                else if (typeOrder == 1) {
                    Collections.sort(mWarningsList, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            if (o1 instanceof Adversating || o2 instanceof Adversating)
                                return 0;
                            // The spam key is the sum of the four counters, and a larger sum
                            // returns -1 so it sorts earlier. Example: totals 2+0+1+0 = 3 and 5
                            // put the warning with 5 first.
                            int o1_spams = ((Warning)o1).getSpam() + ((Warning)o1).getSpam_audio() + ((Warning)o1).getSpam_photo() + ((Warning)o1).getSpam_comment();
                            int o2_spams = ((Warning)o2).getSpam() + ((Warning)o2).getSpam_audio() + ((Warning)o2).getSpam_photo() + ((Warning)o2).getSpam_comment();
                            return (o1_spams == o2_spams ? 0 : (o1_spams > o2_spams ? -1 : 1));
                        }
                    });
                }

                else {
                    Collections.sort(mWarningsList, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            if (o1 instanceof Adversating || o2 instanceof Adversating)
                                return 0;
                            // Same descending rule on the finished count: a warning with 4 finish
                            // reports sorts before one with 1, and equal counts stay in their
                            // prior order.
                            return (((Warning)o1).getFinished() == ((Warning)o2).getFinished() ? 0 : (((Warning)o1).getFinished() > ((Warning)o2).getFinished() ? -1 : 1));
                        }
                    });
                }

                // Places the stored ads again with a fresh random starting ad. addAds clears any
                // ads first, and notifyDataSetChanged then redraws the sorted rows.
                addAds(mAdversatingList);
                notifyDataSetChanged();

            } else {
                Toast.makeText(mContext, mContext.getString(R.string.text_empty_list), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**************************************
     * Ordenación de publicidad
     **************************************/

    public void addAds(List<Adversating> adversatingList) {
        // Stores the argument even when it is null or empty, so later calls from swap or
        // hideSecondaryPub(false) use this latest value.
        mAdversatingList = adversatingList;

        // Removes the ads already in the list first, so repeated calls never stack new ads next to
        // old ones.
        hideSecondaryPub(true);

        // Admins see no ads. The null check comes first, so is_user_admin is asked only when there
        // is a list to place.
        if (mAdversatingList != null && !appManager.is_user_admin() && mAdversatingList.size() > 0) {
            // Add different ads randomly
            Random random = new Random();
            int i = 0, iMax = mAdversatingList.size()-1;
            // With i still 0 this reduces to random.nextInt(iMax + 1), a starting ad drawn evenly
            // from 0 to iMax. Example: with 3 ads the start is 0, 1 or 2.
            int nextAd = i + random.nextInt((iMax - i) + 1) + i;

            // The bound is read again on each pass, so the loop walks over the ads it inserts. An
            // ad goes at every index divisible by 3 except 0. Example: 7 warnings get an ad at
            // index 3 (8 items) and another at index 6 (9 items), giving W W W A W W A W W.
            for (i = 0; i <= mWarningsList.size()-1; i++) {
                if (i != 0 && i % 3 == 0) {
                    Adversating ad = mAdversatingList.get(nextAd);

                    nextAd +=1;
                    // Wraps after the last ad, so ads cycle in list order once all have been used.
                    // Example: 3 ads starting at 2 are used as 2, 0, 1, 2.
                    if (nextAd > iMax) nextAd = 0;

                    // Inserts at the current index and notifies that single position, so
                    // RecyclerView shifts the rows after it.
                    mWarningsList.add(i, ad);
                    notifyItemInserted(i);
                }
            }
        }
    }

    /**
     * true removes every Adversating from the list. false calls addAds with the stored list, which
     * removes ads and then places them again. Either way the whole list is redrawn at the end.
     */
    public void hideSecondaryPub(boolean hide) {
        if (hide) {
            // The ListIterator removes items during the walk without skipping the element that
            // follows each removal.
            ListIterator<Object> iter = mWarningsList.listIterator();
            while (iter.hasNext()) {
                if (iter.next() instanceof Adversating)
                    iter.remove();
            }
        } else
            addAds(mAdversatingList);

        notifyDataSetChanged();
    }

    /**************************************
     * Obtención del número de elementos
     **************************************/

    @Override
    public int getItemCount() {
        // Ads and warnings are counted together because each takes one row.
        return mWarningsList.size();
    }

    /**
     * Builds a click handler for one warning that streams its audio from the uploads base URL
     * followed by the warning's relative audio path.
     */
    private ImageView.OnClickListener getAudioClickListener(final Warning warning) {
        return new ImageView.OnClickListener() {
            public void onClick(View v) {

                final String audio_url = mContext.getString(R.string.url_uploads) + warning.getAudio_url();

                // Requires mContext to be a HomeActivity. The controller is anchored again on
                // every click to that activity's main_content view.
                mController.setAnchorView( ((HomeActivity) mContext).findViewById(R.id.main_content) );
                // reset returns the shared player to the idle state that setDataSource requires
                // and stops any clip still playing.
                mPlayer.reset();
                try {
                    mPlayer.setDataSource(audio_url);
                    // Playback begins in onPrepared once preparation finishes. An IOException from
                    // setDataSource is only printed, and no clip starts.
                    mPlayer.prepareAsync(); //prepara de forma asíncrona para no bloquear el hilo principal
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The MediaPlayerControl methods below let the controller drive the shared player. Pausing and
     * seeking in both directions are offered.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Returns 0 for the audio session id and for the buffer percentage instead of querying the
     * player.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * start, pause, seekTo, the duration and the position all pass straight through to mPlayer.
     */
    @Override
    public void start() {
        mPlayer.start();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int i) {
        mPlayer.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    /**
     * Called when prepareAsync finishes. The controller is enabled and shown through the handler
     * with timeout 0, which keeps it visible until hide is called, and then playback starts.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        handler.post(new Runnable() {
            public void run() {
                mController.setEnabled(true);
                mController.show(0);
            }
        });

        mediaPlayer.start();
    }

    /**
     * Hides the controller once the clip has played to its end.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mController.hide();
    }

    /**************************************
     * Configuración del item para un warning
     **************************************/

    @Override
    public int getItemViewType(int pos) {
        // Anything that is not a Warning is cast to Adversating. An ad whose name equals "Google"
        // exactly, case included, becomes a library banner row; any other ad name becomes an
        // image-ad row.
        if(mWarningsList.get(pos) instanceof Warning)
            return CONTENT_TYPE;
        else if (((Adversating) mWarningsList.get(pos)).getName().equals("Google"))
            return GOOGLE_AD_TYPE;
        else
            return AD_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Each view type inflates its own layout and holder. An unknown type returns null.
        switch (viewType) {
            case CONTENT_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.warnings_list_item, parent, false);
                return new ContentViewHolder(view);

            case AD_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_list_item, parent, false);
                return new AdViewHolder(view);

            case GOOGLE_AD_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.google_ad_list_item, parent, false);
                return new GoogleAdViewHolder(view);

            default:
                return null;
        }
    }

    /**
     * Looks up each card view once per inflated row. The fields are public because
     * onBindViewHolder and the download tasks set them directly.
     */
    public static class ContentViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconIV;
        public TextView dateTV;

        public TextView addressTV;
        public TextView descriptionTV;

        public TextView validatedTV;
        public TextView last_validationTV;
        public TextView finishedTV;
        public TextView last_endingTV;
        public TextView spamTV;
        public TextView spamsTV;
        public LinearLayout spamLL;

        public LinearLayout mapAndPhotoLL;
        public ProgressBar progressBar;
        public ImageView google_mapsIV;
        public ImageView photoIV;
        public ImageView menuIV;
        public ImageView audioIV;

        public LinearLayout commentLL;
        public TextView newCounterTV;
        public TextView counterTV;
        public TextView authorTV;
        public CircleImageView authorPhotoCIV;

        public View header_lineV;

        public ContentViewHolder(View itemView) {
            super(itemView);
            iconIV = itemView.findViewById(R.id.iconIV);
            dateTV = itemView.findViewById(R.id.dateTV);
            addressTV = itemView.findViewById(R.id.addressTV);
            descriptionTV = itemView.findViewById(R.id.descriptionTV);
            validatedTV = itemView.findViewById(R.id.validatedTV);
            last_validationTV = itemView.findViewById(R.id.last_validationTV);
            finishedTV = itemView.findViewById(R.id.finishedTV);
            last_endingTV = itemView.findViewById(R.id.last_endingTV);
            spamTV = itemView.findViewById(R.id.spamTV);
            spamsTV = itemView.findViewById(R.id.spamsTV);
            spamLL = itemView.findViewById(R.id.spamLL);
            mapAndPhotoLL = itemView.findViewById(R.id.mapAndPhotoLL);
            google_mapsIV = itemView.findViewById(R.id.google_mapsIV);
            progressBar = itemView.findViewById(R.id.progressBar);
            photoIV = itemView.findViewById(R.id.photoIV);
            menuIV = itemView.findViewById(R.id.menuIV);
            audioIV = itemView.findViewById(R.id.audioIV);
            commentLL = itemView.findViewById(R.id.commentLL);
            newCounterTV = itemView.findViewById(R.id.newCounterTV);
            counterTV = itemView.findViewById(R.id.counterTV);
            authorTV = itemView.findViewById(R.id.authorTV);
            authorPhotoCIV = itemView.findViewById(R.id.authorPhotoCIV);

            // The header strip that onBind paints with the warning type's colour.
            header_lineV = itemView.findViewById(R.id.header_line);
        }
    }

    /**
     * Binds by the holder's view type. Image-ad rows and warning rows are filled here.
     * GOOGLE_AD_TYPE has no case, so a banner row keeps the ad its holder loaded when it was
     * created. Because holders are recycled, most views are set on both branches of each check so
     * that values left by an earlier row are cleared.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ContentViewHolder h;

        switch (holder.getItemViewType()) {
            case AD_TYPE:
                final AdViewHolder adViewHolder = (AdViewHolder) holder;
                final Adversating adversating = (Adversating) mWarningsList.get(position);

                // The banner starts hidden and appears only once an image, cached or downloaded,
                // can be shown.
                adViewHolder.adBannerLL.setVisibility(View.GONE);

                // The relative image path is also the cache key, so a downloaded ad image is later
                // served from appManager without another download.
                Bitmap adImage = appManager.getBitmapFromCache(adversating.getImage_url());
                // The image a download may still set here must be this row's.
                adViewHolder.adIV.setTag(adversating.getImage_url());

                if (adImage != null) {
                    adViewHolder.adIV.setImageBitmap(adImage);
                    adViewHolder.adBannerLL.setVisibility(View.VISIBLE);
                    adViewHolder.adIV.setVisibility(View.VISIBLE);
                } else {

                    // The download URL is the ads upload base plus the relative path, while the
                    // task keeps the bare path as its cache key and tag check.
                    String urlPath = mContext.getString(R.string.url_uploads_pubs) + adversating.getImage_url();
                    DownloadAdImage downloadImage = new DownloadAdImage(mContext, adversating.getImage_url(), adViewHolder);
                    downloadImage.execute(urlPath);
                }

                // The listener is set on every bind so it captures this row's ad. The link opens
                // only when some app resolves ACTION_VIEW for it, so startActivity is not called
                // without a target.
                adViewHolder.adIV.setOnClickListener(new ImageView.OnClickListener() {
                    public void onClick(View v) {
                        Uri webpage = Uri.parse(adversating.getUrl());
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        if (intent.resolveActivity(mContext.getPackageManager()) != null)
                            mContext.startActivity(intent);
                    }
                });

                break;

            case CONTENT_TYPE:
                // position indexes the mixed list. The warning and position captured by the
                // listeners below are fixed at bind time.
                final Warning warning = (Warning) mWarningsList.get(position);
                h = (ContentViewHolder) holder;
                // Types 0 to 4 each choose an icon and one colour shared by the icon background
                // and the header strip.
                switch (warning.getType()) {
                    case 0:
                        h.iconIV.setImageResource(R.drawable.ic_control_24dp);
                        h.iconIV.setBackgroundResource(R.color.control);
                        h.header_lineV.setBackgroundResource(R.color.control);
                        break;
                    case 1:
                        h.iconIV.setImageResource(R.drawable.ic_radar_24dp);
                        h.iconIV.setBackgroundResource(R.color.radar);
                        h.header_lineV.setBackgroundResource(R.color.radar);
                        break;
                    case 2:
                        h.iconIV.setImageResource(R.drawable.ic_helicopter_24dp);
                        h.iconIV.setBackgroundResource(R.color.helicopter);
                        h.header_lineV.setBackgroundResource(R.color.helicopter);
                        break;
                    case 3:
                        h.iconIV.setImageResource(R.drawable.ic_thief_24dp);
                        h.iconIV.setBackgroundResource(R.color.thief);
                        h.header_lineV.setBackgroundResource(R.color.thief);
                        break;
                    case 4:
                        h.iconIV.setImageResource(R.drawable.ic_incidence_24dp);
                        h.iconIV.setBackgroundResource(R.color.incidence);
                        h.header_lineV.setBackgroundResource(R.color.incidence);
                        break;
                }

                // Cabecera

                if (warning.getAddress() != null && !warning.getAddress().isEmpty()) {
                    // The address row collapses with GONE when absent, so the card shrinks instead
                    // of keeping an empty line.
                    h.addressTV.setVisibility(View.VISIBLE);
                    h.addressTV.setText(warning.getAddress());
                } else
                    h.addressTV.setVisibility(View.GONE);

                if (warning.getDescription() != null && !warning.getDescription().isEmpty()) {
                    h.descriptionTV.setVisibility(View.VISIBLE);
                    // Line breaks of any style become single spaces first. \r\n is tried before \r
                    // or \n, so a CRLF pair gives one space, not two. unescapeJava then decodes
                    // escape sequences stored as text. Example: "ab\r\ncd" shows as "ab cd".
                    h.descriptionTV.setText(StringEscapeUtils.unescapeJava(warning.getDescription().replaceAll("\\r\\n|\\r|\\n", " ")));
                } else
                    h.descriptionTV.setVisibility(View.GONE);

                // A fixed Spanish locale gives Spanish weekday abbreviations whatever the device
                // language. The pattern keeps two spaces on each side of the dash.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE  -  HH:mm", new Locale("es", "ES"));
                // getCreationDate returns a Calendar, so getTime passes the formatter a Date.
                h.dateTV.setText( simpleDateFormat.format(warning.getCreationDate().getTime()) );

                // Cuerpo

                h.validatedTV.setText(mContext.getString(R.string.text_verifications) + " " + String.valueOf(warning.getValidated()));
                // The last validation arrives as "yyyy-MM-dd HH:mm:ss" text, parsed with the
                // device locale and shown as full weekday plus time. A missing, empty or
                // unparseable value shows the "---" placeholder after the label.
                if (warning.getLast_validation() != null && !warning.getLast_validation().isEmpty()) {
                    Calendar last_validation_date = Calendar.getInstance();
                    SimpleDateFormat inSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    try {
                        last_validation_date.setTime(inSDF.parse(warning.getLast_validation()));
                        // kk is an hour from 1 to 24, so a time just after midnight reads 24:05.
                        // With no locale given, the weekday follows the device default, unlike the
                        // Spanish creation date above.
                        SimpleDateFormat outSDF = new SimpleDateFormat("EEEE  -  kk:mm");
                        h.last_validationTV.setText(mContext.getString(R.string.text_last) + " " + outSDF.format(last_validation_date.getTime()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        h.last_validationTV.setText(mContext.getString(R.string.text_last) + " ---");
                    }

                } else h.last_validationTV.setText(mContext.getString(R.string.text_last) + " ---");

                // Same parsing, format and fallback as the validation time, applied to the last
                // finish report.
                if (warning.getLast_ending() != null && !warning.getLast_ending().isEmpty()) {
                    Calendar last_ending_date = Calendar.getInstance();
                    SimpleDateFormat inSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    try {
                        last_ending_date.setTime(inSDF.parse(warning.getLast_ending()));
                        SimpleDateFormat outSDF = new SimpleDateFormat("EEEE  -  kk:mm");
                        h.last_endingTV.setText(mContext.getString(R.string.text_last) + " " + outSDF.format(last_ending_date.getTime()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        h.last_endingTV.setText(mContext.getString(R.string.text_last) + " ---");
                    }
                } else h.last_endingTV.setText(mContext.getString(R.string.text_last) + " ---");

                // The finish report count is shown under the cancellations label, next to the last
                // finish time above.
                h.finishedTV.setText(mContext.getString(R.string.text_cancelations) + " " + String.valueOf(warning.getFinished()));

                // Administrador

                if (appManager.is_user_admin()) {
                    // Only admins see spam data: the total of the four counters and a per-kind
                    // breakdown. For everyone else the whole row is hidden.
                    h.spamLL.setVisibility(View.VISIBLE);
                    int total = warning.getSpam()+warning.getSpam_photo()+warning.getSpam_audio()+warning.getSpam_comment();
                    h.spamTV.setText(mContext.getString(R.string.text_spams) + " " + String.valueOf(total));
                    // The breakdown lists description, photo, audio and comment counts in that
                    // order. Example: counts 1, 0, 2 and 0 give a total of 3 on the line above.
                    h.spamsTV.setText("Desc: " + String.valueOf(warning.getSpam()) + " - Foto: " + String.valueOf(warning.getSpam_photo()) + " - Audio: " + String.valueOf(warning.getSpam_audio() + " - Com: " + String.valueOf(warning.getSpam_comment())));
                } else
                    h.spamLL.setVisibility(View.GONE);

                // Menú

                final ContentViewHolder contentViewHolder = h;
                // The popup is built anew on each tap, so item visibility follows the admin flag
                // and the warning's fields at that moment.
                contentViewHolder.menuIV.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        PopupMenu popup = new PopupMenu(mContext, contentViewHolder.menuIV);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.card_view_popup, popup.getMenu());

                        // Full deletion is offered only to admins. The three partial delete items
                        // are touched only when the matching field has content; otherwise they
                        // keep the visibility the menu resource declares.
                        popup.getMenu().findItem(R.id.delete).setVisible(appManager.is_user_admin());

                        if (warning.getDescription() != null && !warning.getDescription().isEmpty())
                            popup.getMenu().findItem(R.id.deleteDescription).setVisible(appManager.is_user_admin());

                        if (warning.getPhoto_url() != null && !warning.getPhoto_url().isEmpty())
                            popup.getMenu().findItem(R.id.deletePhoto).setVisible(appManager.is_user_admin());

                        if (warning.getAudio_url() != null && !warning.getAudio_url().isEmpty())
                            popup.getMenu().findItem(R.id.deleteAudio).setVisible(appManager.is_user_admin());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                AlertDialog.Builder builder;
                                switch (item.getItemId()) {
                                    case R.id.spam:
                                        // A one-element array lets the anonymous choice listener
                                        // update the selection. Its 0 matches the item checked
                                        // when the dialog opens, so sending without picking sends
                                        // kind 0.
                                        final int[] spam_to_send = {0};
                                        builder = new AlertDialog.Builder(mContext);
                                        builder.setTitle(R.string.text_spam_title)
                                                .setCancelable(false)
                                                .setSingleChoiceItems(R.array.warnings_spams, 0, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        spam_to_send[0] = which;
                                                    }
                                                })
                                                .setPositiveButton(R.string.action_send, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // spamWarning maps the index to a counter: 0 updates
                                                        // spam, 1 spam_photo, 2 spam_audio and 3
                                                        // spam_comment.
                                                        spamWarning(warning, spam_to_send[0], position);
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                        builder
                                                .create()
                                                .show();
                                        break;

                                    case R.id.verify:
                                        validateWarning(warning, position);
                                        break;

                                    case R.id.finished:
                                        finishWarning(warning, position);
                                        break;

                                    case R.id.share:
                                        // Sharing writes a temporary image file, so it runs only
                                        // when mayReadWriteStorageCamera returns true. The photo
                                        // is preferred, and the map image is used when there is no
                                        // photo.
                                        if (((HomeActivity) mContext).mayReadWriteStorageCamera()) {
                                            String urlPath;
                                            if (warning.getPhoto_url() != null && !warning.getPhoto_url().isEmpty())
                                                urlPath = mContext.getString(R.string.url_uploads) + warning.getPhoto_url();
                                            else
                                                urlPath = mContext.getString(R.string.url_uploads) + warning.getMap_url();

                                            // If the image download fails, ShareWarning shares
                                            // text only.
                                            ShareWarning shareWarning = new ShareWarning(mContext, warning);
                                            shareWarning.execute(urlPath);
                                        }

                                        break;

                                    case R.id.deletePhoto:
                                        // Each destructive action asks for confirmation first, and
                                        // only the positive button calls the server.
                                        builder = new AlertDialog.Builder(mContext);
                                        builder.setTitle(mContext.getString(R.string.text_delete_warning_photo_title))
                                                .setMessage(mContext.getString(R.string.text_delete_warning_photo_message))
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        deletePhoto(warning, position);
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                        builder
                                                .create()
                                                .show();
                                        break;

                                    case R.id.deleteDescription:
                                        builder = new AlertDialog.Builder(mContext);
                                        builder.setTitle(mContext.getString(R.string.text_delete_warning_description_title))
                                                .setMessage(mContext.getString(R.string.text_delete_warning_description_message))
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        deleteDescription(warning, position);
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                        builder
                                                .create()
                                                .show();
                                        break;

                                    case R.id.deleteAudio:
                                        builder = new AlertDialog.Builder(mContext);
                                        builder.setTitle(mContext.getString(R.string.text_delete_warning_audio_title))
                                                .setMessage(mContext.getString(R.string.text_delete_warning_audio_message))
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        deleteAudio(warning, position);
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                        builder
                                                .create()
                                                .show();
                                        break;

                                    case R.id.delete:
                                        builder = new AlertDialog.Builder(mContext);
                                        builder.setTitle(mContext.getString(R.string.text_delete_warning_title))
                                                .setMessage(mContext.getString(R.string.text_delete_warning_message))
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // deleteWarning takes no position. It finds the row
                                                        // again by id when the server answers.
                                                        deleteWarning(warning);
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                        builder
                                                .create()
                                                .show();
                                        break;
                                }
                                // Returning true marks every item click as handled, including ids
                                // that no case matches.
                                return true;
                            }
                        });

                        popup.show();
                    }
                });

                // Imágenes

                // A download started for an earlier row of this holder sets only its own image.
                h.google_mapsIV.setTag(warning.getMap_url());
                h.photoIV.setTag(warning.getPhoto_url());
                h.authorPhotoCIV.setTag(warning.getAuthor_photo_url());
                // With a map path, the cached bitmap is used or a download is started. The spinner
                // is hidden and the view shown at once, before any download ends.
                if (warning.getMap_url() != null && !warning.getMap_url().isEmpty()) {
                    Bitmap warningImage = appManager.getBitmapFromCache(warning.getMap_url());
                    if (warningImage != null)
                        h.google_mapsIV.setImageBitmap(warningImage);
                    else {
                        String urlPath = mContext.getString(R.string.url_uploads) + warning.getMap_url();
                        DownloadGoogleMapImage downloadImage = new DownloadGoogleMapImage(mContext, warning.getMap_url(), h);
                        downloadImage.execute(urlPath);
                    }
                    h.progressBar.setVisibility(View.GONE);
                    h.google_mapsIV.setVisibility(View.VISIBLE);
                    h.google_mapsIV.setClickable(true);
                    h.google_mapsIV.setOnClickListener(new ImageView.OnClickListener() {
                        public void onClick(View v) {

                            // Comprobación de localización fiable

                            if( ((HomeActivity) mContext).mayRequestLocation() && ((HomeActivity) mContext).isDeviceLocationEnabled()) {

                                // Both branches open MapActivity for this warning's token.
                                // ownLocation is true only when mayRequestLocation and
                                // isDeviceLocationEnabled both return true.
                                Intent mapIntent = new Intent(mContext, MapActivity.class);
                                mapIntent.putExtra("warningID", warning.getWarningToken());
                                mapIntent.putExtra("ownLocation", true);
                                mContext.startActivity(mapIntent);

                            } else {

                                Intent mapIntent = new Intent(mContext, MapActivity.class);
                                mapIntent.putExtra("warningID", warning.getWarningToken());
                                mapIntent.putExtra("ownLocation", false);
                                mContext.startActivity(mapIntent);
                            }
                        }
                    });
                } else {
                    // Without a map, the view is hidden, given the placeholder and stripped of its
                    // listener, so a recycled holder keeps neither the earlier map nor its click
                    // target.
                    h.progressBar.setVisibility(View.GONE);
                    h.google_mapsIV.setVisibility(View.GONE);
                    h.google_mapsIV.setImageResource(R.drawable.no_photo_available);
                    h.google_mapsIV.setClickable(false);
                    h.google_mapsIV.setOnClickListener(null);
                }

                // Thumbnails are fetched at most 75 by 75 and cached under the photo path. A tap
                // downloads the full photo again and opens it in a viewer app.
                if (warning.getPhoto_url() != null && !warning.getPhoto_url().isEmpty()) {
                    Bitmap photoImage = appManager.getBitmapFromCache(warning.getPhoto_url());
                    if (photoImage != null)
                        h.photoIV.setImageBitmap(photoImage);
                    else {
                        String urlPath = mContext.getString(R.string.url_uploads) + warning.getPhoto_url();
                        DownloadWarningPhotoThumbnail downloadImage = new DownloadWarningPhotoThumbnail(mContext, h.photoIV, warning.getPhoto_url());
                        downloadImage.execute(urlPath);
                    }
                    h.photoIV.setVisibility(View.VISIBLE);
                    h.photoIV.setClickable(true);
                    h.photoIV.setOnClickListener(new ImageView.OnClickListener() {
                        public void onClick(View v) {
                            // Full-size viewing writes a temporary file, so
                            // mayReadWriteStorageCamera must return true first.
                            if (((HomeActivity) mContext).mayReadWriteStorageCamera()) {
                                String urlPath = mContext.getString(R.string.url_uploads) + warning.getPhoto_url();
                                DownloadWarningPhoto downloadImage = new DownloadWarningPhoto(mContext);
                                downloadImage.execute(urlPath);
                            }
                        }
                    });
                } else {
                    h.photoIV.setVisibility(View.GONE);
                    h.photoIV.setImageResource(R.drawable.no_photo_available);
                    h.photoIV.setClickable(false);
                    h.photoIV.setOnClickListener(null);
                }

                // Both views were set for this warning just above, so the shared container hides
                // only when neither a map nor a photo exists.
                if (h.google_mapsIV.getVisibility() == View.GONE && h.photoIV.getVisibility() == View.GONE) {
                    h.mapAndPhotoLL.setVisibility(View.GONE);
                } else {
                    h.mapAndPhotoLL.setVisibility(View.VISIBLE);
                }

                // The audio icon is tinted black and made clickable when the warning has audio,
                // and tinted gray and made unclickable otherwise.
                if (warning.getAudio_url() != null && !warning.getAudio_url().isEmpty()) {
                    h.audioIV.setColorFilter(ContextCompat.getColor(mContext, R.color.black));
                    h.audioIV.setClickable(true);
                    h.audioIV.setOnClickListener(getAudioClickListener(warning));
                } else {
                    h.audioIV.setColorFilter(ContextCompat.getColor(mContext, R.color.gray));
                    h.audioIV.setClickable(false);
                }

                // Opens the comments screen for this warning, passing its token as the
                // warningToken extra.
                h.commentLL.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent commentsIntent = new Intent(mContext, CommentsActivity.class);
                        commentsIntent.putExtra("warningToken", warning.getWarningToken());
                        mContext.startActivity(commentsIntent);
                    }
                });

                // New comments are the server's total minus the comments stored locally for this
                // warning, with 0 as the floor. A zero total skips the local count. Example: 5 on
                // the server and 3 stored give 2 with suffix "s"; 4 stored give 1 with an empty
                // suffix.
                int warningCounter = warning.getComments_counter();
                h.counterTV.setText(String.valueOf(warningCounter));

                int newCounter = 0;
                if(warningCounter != 0) {
                    newCounter = warningCounter - Comment.countCommentsByWarning(warning);
                    if(newCounter < 0) newCounter = 0;
                }

                if(newCounter != 0) {
                    h.newCounterTV.setVisibility(View.VISIBLE);
                    String s = (newCounter == 1) ? "" : "s";
                    // text_new_counter takes the count and then the plural suffix as its format
                    // arguments.
                    h.newCounterTV.setText(String.format(mContext.getString(R.string.text_new_counter), newCounter, s));
                } else
                    h.newCounterTV.setVisibility(View.GONE);

                // The label and the author's name go on separate lines of the same view.
                h.authorTV.setText(mContext.getString(R.string.text_author) + "\n" + warning.getAuthor_name());

                // Author photos use the same cache, keyed by the photo path. When a warning has no
                // photo, the default user image replaces whatever the recycled holder showed.
                if (warning.getAuthor_photo_url() != null && !warning.getAuthor_photo_url().isEmpty()) {
                    Bitmap authorImage = appManager.getBitmapFromCache(warning.getAuthor_photo_url());
                    if (authorImage != null)
                        h.authorPhotoCIV.setImageBitmap(authorImage);
                    else {
                        String urlPath = mContext.getString(R.string.url_uploads) + warning.getAuthor_photo_url();
                        DownloadAuthorPhoto downloadImage = new DownloadAuthorPhoto(mContext, h, warning.getAuthor_photo_url());
                        downloadImage.execute(urlPath);
                    }
                } else
                    h.authorPhotoCIV.setImageResource(R.drawable.default_user_image);

                // Administración de usuarios para el usuario
                h.authorPhotoCIV.setClickable(appManager.is_user_admin());
                // Only admins get a clickable avatar with a width-5 accent border and the
                // user-admin popup. Others get a zero-width transparent border and no listener,
                // which undoes the admin styling on a recycled holder.
                if (h.authorPhotoCIV.isClickable()) {
                    h.authorPhotoCIV.setBorderWidth(5);
                    h.authorPhotoCIV.setBorderColor(ContextCompat.getColor(mContext, R.color.accent));
                    h.authorPhotoCIV.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View view) {
                            PopupMenu popup = new PopupMenu(mContext, contentViewHolder.authorPhotoCIV);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.admin_popup, popup.getMenu());
                            MenuItem deleteImageItem = popup.getMenu().findItem(R.id.deleteImage);
                            // The delete-image item shows only when the author has a photo to
                            // remove.
                            if (warning.getAuthor_photo_url() != null && !warning.getAuthor_photo_url().isEmpty())
                                deleteImageItem.setVisible(true);
                            else
                                deleteImageItem.setVisible(false);
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    AlertDialog.Builder builder;
                                    switch (item.getItemId()) {
                                        case R.id.changeStatus:
                                            // Same one-element array pattern as the spam dialog.
                                            // The chosen index goes both into the request and into
                                            // the label of the confirmation.
                                            final int[] status = {0};
                                            builder = new AlertDialog.Builder(mContext);
                                            builder.setTitle(R.string.text_users_admin_title)
                                                    .setCancelable(false)
                                                    .setSingleChoiceItems(R.array.account_status, 0, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            status[0] = which;
                                                        }
                                                    })
                                                    .setPositiveButton(R.string.action_send, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The selected index is sent unchanged as the new
                                                            // status.
                                                            changeAuthorStatus(warning, status[0]);
                                                        }
                                                    })
                                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            builder.create().show();
                                            break;
                                        case R.id.deleteImage:
                                            builder = new AlertDialog.Builder(mContext);
                                            builder.setTitle(mContext.getString(R.string.text_users_admin_title))
                                                    .setMessage(mContext.getString(R.string.text_users_admin_delete_image_message) + "\n" + warning.getAuthor_name())
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The confirmation text names the author so the
                                                            // admin can see whose image will be removed.
                                                            deleteAuthorImage(warning, position);
                                                        }
                                                    })
                                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            builder.create().show();
                                            break;
                                    }
                                    return true;
                                }
                            });

                            popup.show();
                        }
                    });
                } else {
                    h.authorPhotoCIV.setBorderWidth(0);
                    h.authorPhotoCIV.setBorderColor(ContextCompat.getColor(mContext, R.color.transparent));
                    h.authorPhotoCIV.setOnClickListener(null);
                }
        }
    }

    /***********************************************************************************************
     * 'Boton' para borrar el warning
     **********************************************************************************************/

    private void deleteWarning(final Warning warning) {
        // Each server action below follows one pattern: check connectivity, call ConnManager with
        // the warning token as text and the access token, then map the return code to a toast or
        // dialog. Without a connection an error dialog shows and nothing is sent. This one deletes
        // the warning on the server and then locally.
        if(ConnectionUtil.hasInternet(mContext)) {
            ConnManager connManager = new ConnManager(mContext);
            connManager.deleteWarning(String.valueOf(warning.getWarningToken()), accessToken, new ConnCallback() {
                public void callback(int returnCode, HashMap<String, String> headers, JSONObject jsonObject) {
                    switch (returnCode) {
                        case ConnManager.API_OK:
                            // The row is found again by database id instead of the bind-time
                            // position, because ads or sorting may have moved it while the request
                            // ran. The instanceof check skips ads.
                            for (int i = 0; i < mWarningsList.size(); i++) {
                                if (mWarningsList.get(i) instanceof Warning && ((Warning) mWarningsList.get(i)).getId() == warning.getId()) {
                                    // eliminado de la lista de datos y la notificación del cambio eliminando la celda de la tabla
                                    mWarningsList.remove(i);
                                    warningsToManager();
                                    notifyItemRemoved(i);
                                    // notifyItemRangeChanged from i rebinds the rows that moved
                                    // up, so their click handlers capture their new positions.
                                    notifyItemRangeChanged(i, mWarningsList.size());

                                    // Caso en el que se elimina inmediatamente después de crear el warning
                                    if (appManager.getLast_created_warning_id() == warning.getWarningToken()) {
                                        // If this was the warning just created, the stored
                                        // last-created id and time are cleared, so
                                        // removePossibleWarningDuplicates stops looking for its
                                        // token. The token is then recorded as the last deleted.
                                        appManager.setLast_created_warning_id(0);
                                        appManager.setLast_warning_created_calendar(null);
                                    }
                                    appManager.setLast_deleted_warning_id(warning.getWarningToken());

                                    // The local record is deleted only after the row has left the
                                    // list, and the loop stops at the first match.
                                    warning.delete();
                                    break;
                                }
                            }

                            // The success toast comes after the loop, so it also shows when the
                            // warning was no longer in the list.
                            Toast.makeText(mContext, mContext.getString(R.string.api_delete_ok), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_TIME_OUT:
                            Toast.makeText(mContext, mContext.getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_NO_CONNECTION:
                            Toast.makeText(mContext, mContext.getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_AUTH_FAILURE:
                            Toast.makeText(mContext, mContext.getString(R.string.api_admin_auth_failure), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_SERVER:
                            Toast.makeText(mContext, mContext.getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            // Unrecognised codes show the server's code and error fields. Without
                            // a JSON body nothing is shown, and a body missing either field gives
                            // the generic error toast.
                            if (jsonObject != null) {
                                try {
                                    Toast.makeText(mContext, "ERROR: " + jsonObject.getString("code") + ": " + jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, mContext.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }

                            break;
                    }
                }
            });

        } else {
            DialogUtil.alertDialog_ERROR(mContext, mContext.getString(R.string.error_internet_disconnected)).show();
        }
    }

    /***********************************************************************************************
     * 'Boton' para ofrecer opciones para un perfil
     **********************************************************************************************/

    private void deleteAuthorImage(final Warning warning, final int position) {
        // Removes the author's profile photo on the server, identified through the warning token.
        // The position argument is not read.
        if(ConnectionUtil.hasInternet(mContext)) {
            ConnManager connManager = new ConnManager(mContext);
            connManager.deleteProfilePhotoByWarning(String.valueOf(warning.getWarningToken()), accessToken, new ConnCallback() {
                public void callback(int returnCode, HashMap<String, String> headers, JSONObject jsonObject) {
                    switch (returnCode) {
                        case ConnManager.API_OK:
                            // On success the cached bitmap is evicted and the path is passed to
                            // the static deleteAuthorPhoto helpers of Warning and Comment, which
                            // take the path rather than a single record.
                            String author_photo_url = warning.getAuthor_photo_url();
                            if(author_photo_url != null && !author_photo_url.isEmpty()) {

                                appManager.removeBitmapFromCache(author_photo_url);
                                Warning.deleteAuthorPhoto(author_photo_url);
                                Comment.deleteAuthorPhoto(author_photo_url);
                            }

                            // A full redraw follows, since other rows may show the same author
                            // photo.
                            warningsToManager();
                            notifyDataSetChanged();

                            DialogUtil.alertDialog_INFO(mContext, mContext.getString(R.string.api_delete_warning_author_photo_ok)).show();

                            break;

                        case ConnManager.API_TIME_OUT:
                            Toast.makeText(mContext, mContext.getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_NO_CONNECTION:
                            Toast.makeText(mContext, mContext.getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_AUTH_FAILURE:
                            Toast.makeText(mContext, mContext.getString(R.string.api_admin_auth_failure), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_SERVER:
                            Toast.makeText(mContext, mContext.getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            if (jsonObject != null) {
                                try {
                                    Toast.makeText(mContext, "ERROR: " + jsonObject.getString("code") + ": " + jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, mContext.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });

        } else {
            DialogUtil.alertDialog_ERROR(mContext, mContext.getString(R.string.error_internet_disconnected)).show();
        }
    }

    /**
     * Changes the account status of the warning's author. _status is the index picked from
     * account_status, sent unchanged.
     */
    private void changeAuthorStatus(Warning warning, final int _status) {
        if(ConnectionUtil.hasInternet(mContext)) {
            ConnManager connManager = new ConnManager(mContext);
            connManager.changeAuthorStatusByWarning(String.valueOf(warning.getWarningToken()), accessToken, _status, new ConnCallback() {
                public void callback(int returnCode, HashMap<String, String> headers, JSONObject jsonObject) {
                    switch (returnCode) {
                        case ConnManager.API_OK:
                            // The same index picks the label shown in the confirmation, so the
                            // array order ties each label to the value sent. Example: index 1
                            // shows the second entry in upper case.
                            String status_list[] = mContext.getResources().getStringArray(R.array.account_status);
                            DialogUtil.alertDialog_INFO(mContext, mContext.getString(R.string.api_change_warning_author_status_ok)
                                                        + "\n" + status_list[_status].toUpperCase()).show();
                            break;

                        case ConnManager.API_TIME_OUT:
                            Toast.makeText(mContext, mContext.getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_NO_CONNECTION:
                            Toast.makeText(mContext, mContext.getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_AUTH_FAILURE:
                            Toast.makeText(mContext, mContext.getString(R.string.api_admin_auth_failure), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_SERVER:
                            Toast.makeText(mContext, mContext.getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            if (jsonObject != null) {
                                try {
                                    Toast.makeText(mContext, "ERROR: " + jsonObject.getString("code") + ": " + jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, mContext.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });

        } else {
            DialogUtil.alertDialog_ERROR(mContext, mContext.getString(R.string.error_internet_disconnected)).show();
        }
    }

    /***********************************************************************************************
     * 'Boton' para eliminar la descripción de un warning
     **********************************************************************************************/

    private void deleteDescription(final Warning warning, final int position) {
        // Clears the warning's description on the server. On success it is cleared in memory, the
        // manager is resynced, rows are redrawn and the record is saved.
        if(ConnectionUtil.hasInternet(mContext)) {
            ConnManager connManager = new ConnManager(mContext);
            connManager.deleteWarningDescription(String.valueOf(warning.getWarningToken()), accessToken, new ConnCallback() {
                public void callback(int returnCode, HashMap<String, String> headers, JSONObject jsonObject) {
                    switch (returnCode) {
                        case ConnManager.API_OK:
                            // With the description null, the card hides its text and the menu
                            // leaves deleteDescription at its resource default.
                            warning.setDescription(null);
                            warningsToManager();
                            notifyDataSetChanged();
                            warning.save();
                            Toast.makeText(mContext, mContext.getString(R.string.api_delete_warning_description_ok), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_TIME_OUT:
                            Toast.makeText(mContext, mContext.getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_NO_CONNECTION:
                            Toast.makeText(mContext, mContext.getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_AUTH_FAILURE:
                            Toast.makeText(mContext, mContext.getString(R.string.api_admin_auth_failure), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_SERVER:
                            Toast.makeText(mContext, mContext.getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            if (jsonObject != null) {
                                try {
                                    Toast.makeText(mContext, "ERROR: " + jsonObject.getString("code") + ": " + jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, mContext.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });

        } else {
            DialogUtil.alertDialog_ERROR(mContext, mContext.getString(R.string.error_internet_disconnected)).show();
        }
    }

    /***********************************************************************************************
     * 'Boton' para eliminar la foto de un warning
     **********************************************************************************************/

    private void deletePhoto(final Warning warning, final int position) {
        // Removes the warning's photo on the server, then the cached bitmap and the local path.
        if(ConnectionUtil.hasInternet(mContext)) {
            ConnManager connManager = new ConnManager(mContext);
            connManager.deleteWarningPhoto(String.valueOf(warning.getWarningToken()), accessToken, new ConnCallback() {
                public void callback(int returnCode, HashMap<String, String> headers, JSONObject jsonObject) {
                    switch (returnCode) {
                        case ConnManager.API_OK:
                            // The cache entry must go before the path is cleared, since the path
                            // is the cache key.
                            appManager.removeBitmapFromCache( warning.getPhoto_url() );
                            warning.setPhoto_url(null);
                            warningsToManager();
                            notifyDataSetChanged();
                            warning.save();

                            Toast.makeText(mContext, mContext.getString(R.string.api_delete_warning_photo_ok), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_TIME_OUT:
                            Toast.makeText(mContext, mContext.getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_NO_CONNECTION:
                            Toast.makeText(mContext, mContext.getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_AUTH_FAILURE:
                            Toast.makeText(mContext, mContext.getString(R.string.api_admin_auth_failure), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_SERVER:
                            Toast.makeText(mContext, mContext.getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            if (jsonObject != null) {
                                try {
                                    Toast.makeText(mContext, "ERROR: " + jsonObject.getString("code") + ": " + jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, mContext.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });

        } else {
            DialogUtil.alertDialog_ERROR(mContext, mContext.getString(R.string.error_internet_disconnected)).show();
        }
    }

    /***********************************************************************************************
     * 'Boton' para eliminar el audio de un warning
     **********************************************************************************************/

    private void deleteAudio(final Warning warning, final int position) {
        // Removes the warning's audio on the server and clears the local path.
        if(ConnectionUtil.hasInternet(mContext)) {
            ConnManager connManager = new ConnManager(mContext);
            connManager.deleteWarningAudio(String.valueOf(warning.getWarningToken()), accessToken, new ConnCallback() {
                public void callback(int returnCode, HashMap<String, String> headers, JSONObject jsonObject) {
                    switch (returnCode) {
                        case ConnManager.API_OK:
                            // With no audio path, the next bind greys the audio icon and makes it
                            // unclickable.
                            warning.setAudio_url(null);
                            warningsToManager();
                            notifyDataSetChanged();
                            warning.save();

                            Toast.makeText(mContext, mContext.getString(R.string.api_delete_warning_audio_ok), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_TIME_OUT:
                            Toast.makeText(mContext, mContext.getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_NO_CONNECTION:
                            Toast.makeText(mContext, mContext.getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_AUTH_FAILURE:
                            Toast.makeText(mContext, mContext.getString(R.string.api_admin_auth_failure), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_SERVER:
                            Toast.makeText(mContext, mContext.getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            if (jsonObject != null) {
                                try {
                                    Toast.makeText(mContext, "ERROR: " + jsonObject.getString("code") + ": " + jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, mContext.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });

        } else {
            DialogUtil.alertDialog_ERROR(mContext, mContext.getString(R.string.error_internet_disconnected)).show();
        }
    }

    /***********************************************************************************************
     * 'Boton' para validar el warning
     **********************************************************************************************/

    private void validateWarning(final Warning warning, final int position) {
        // Sends one validation. On success the count is raised only when the server's value is
        // higher, the last-validation text is replaced and the row is redrawn at its bind-time
        // position.
        if(ConnectionUtil.hasInternet(mContext)) {
            ConnManager connManager = new ConnManager(mContext);
            connManager.validateWarning(String.valueOf(warning.getWarningToken()), accessToken, new ConnCallback() {
                public void callback(int returnCode, HashMap<String, String> headers, JSONObject jsonObject) {
                    switch (returnCode) {
                        case ConnManager.API_OK:
                            try {

                                // Solo se actualiza si el valor recibido es mayor que el local
                                if(warning.getValidated() < jsonObject.getInt("validated"))
                                    warning.setValidated(jsonObject.getInt("validated"));
                                // The date string is stored as received; onBind parses it as
                                // yyyy-MM-dd HH:mm:ss and shows "---" when that fails.
                                warning.setLast_validation(jsonObject.getString("validated_date"));

                                warning.save();
                                // Uses the position captured when the card was bound.
                                notifyItemChanged(position);

                            } catch (JSONException e) {
                                e.printStackTrace();

                            }

                            Toast.makeText(mContext, mContext.getString(R.string.api_validation_ok), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_TIME_OUT:
                            Toast.makeText(mContext, mContext.getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_NO_CONNECTION:
                            Toast.makeText(mContext, mContext.getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_AUTH_FAILURE:
                            // Auth failure shows the too-many-validations message in a dialog
                            // instead of the admin auth toast the other actions use.
                            DialogUtil.alertDialog_INFO(mContext, mContext.getString(R.string.api_too_much_validations_failure)).show();
                            break;

                        case ConnManager.API_SERVER:
                            Toast.makeText(mContext, mContext.getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            if (jsonObject != null) {
                                try {
                                    Toast.makeText(mContext, "ERROR: " + jsonObject.getString("code") + ": " + jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, mContext.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });

        } else {
            DialogUtil.alertDialog_ERROR(mContext, mContext.getString(R.string.error_internet_disconnected)).show();
        }
    }

    /***********************************************************************************************
     * 'Botón' para terminar el warning
     **********************************************************************************************/

    private void finishWarning(final Warning warning, final int position) {
        // Sends one finish report. Unlike validation, the server's finished count is stored
        // without comparison, together with the last-ending text.
        if(ConnectionUtil.hasInternet(mContext)) {
            ConnManager connManager = new ConnManager(mContext);
            connManager.finishWarning(String.valueOf(warning.getWarningToken()), accessToken, new ConnCallback() {
                public void callback(int returnCode, HashMap<String, String> headers, JSONObject jsonObject) {
                    switch (returnCode) {
                        case ConnManager.API_OK:
                            try {
                                // Both fields are read before save, so a JSON error on either
                                // skips the save and the redraw.
                                warning.setFinished(jsonObject.getInt("finished"));
                                warning.setLast_ending(jsonObject.getString("finished_date"));
                                warning.save();

                                notifyItemChanged(position);

                            } catch (JSONException e) {
                                e.printStackTrace();

                            }

                            Toast.makeText(mContext, mContext.getString(R.string.api_finished_ok), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_TIME_OUT:
                            Toast.makeText(mContext, mContext.getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_NO_CONNECTION:
                            Toast.makeText(mContext, mContext.getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_AUTH_FAILURE:
                            // As with validation, auth failure shows a limit message in a dialog.
                            DialogUtil.alertDialog_INFO(mContext, mContext.getString(R.string.api_too_much_endings_failure)).show();
                            break;

                        case ConnManager.API_SERVER:
                            Toast.makeText(mContext, mContext.getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            if (jsonObject != null) {
                                try {
                                    Toast.makeText(mContext, "ERROR: " + jsonObject.getString("code") + ": " + jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, mContext.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });

        } else {
            DialogUtil.alertDialog_ERROR(mContext, mContext.getString(R.string.error_internet_disconnected)).show();
        }
    }

    /***********************************************************************************************
     * 'Botón' para enviar una notificación de calificación negativa al usuario del warning
     **********************************************************************************************/

    private void spamWarning(final Warning warning, final int type, final int position) {
        // Sends a spam report of the given kind. Only the counter for that kind is taken from the
        // reply, and the other three keep their local values.
        if(ConnectionUtil.hasInternet(mContext)) {
            ConnManager connManager = new ConnManager(mContext);
            connManager.spamWarning(String.valueOf(warning.getWarningToken()), accessToken, type, new ConnCallback() {
                public void callback(int returnCode, HashMap<String, String> headers, JSONObject jsonObject) {
                    switch (returnCode) {
                        case ConnManager.API_OK:
                            try {
                                // A type outside 0 to 3 updates no counter but still saves,
                                // resyncs and redraws.
                                switch (type){
                                    case 0:
                                        warning.setSpam(jsonObject.getInt("spam"));
                                        break;

                                    case 1:
                                        warning.setSpam_photo(jsonObject.getInt("spam_photo"));
                                        break;

                                    case 2:
                                        warning.setSpam_audio(jsonObject.getInt("spam_audio"));
                                        break;

                                    case 3:
                                        warning.setSpam_comment(jsonObject.getInt("spam_comment"));
                                        break;
                                }

                                warning.save();
                                warningsToManager();

                                // Redraws only this row, at the position captured when the card
                                // was bound.
                                notifyItemChanged(position);

                            } catch (JSONException e) {
                                e.printStackTrace();

                            }

                            Toast.makeText(mContext, mContext.getString(R.string.api_spam_ok), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_TIME_OUT:
                            Toast.makeText(mContext, mContext.getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_NO_CONNECTION:
                            Toast.makeText(mContext, mContext.getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_AUTH_FAILURE:
                            // Auth failure here shows the too-much-spam message as a toast.
                            Toast.makeText(mContext, mContext.getString(R.string.api_too_much_spam_failure), Toast.LENGTH_SHORT).show();
                            break;

                        case ConnManager.API_SERVER:
                            Toast.makeText(mContext, mContext.getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            if (jsonObject != null) {
                                try {
                                    Toast.makeText(mContext, "ERROR: " + jsonObject.getString("code") + ": " + jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, mContext.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });

        } else {
            DialogUtil.alertDialog_ERROR(mContext, mContext.getString(R.string.error_internet_disconnected)).show();
        }
    }

    /**************************************
     * Configuración del item para publicidad
     **************************************/

    public static class AdViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds an image-ad row: the banner container, which stays hidden until an image is ready,
         * and the clickable image.
         */
        public LinearLayout adBannerLL;
        public ImageView adIV;

        public AdViewHolder(View itemView) {
            super(itemView);
            adBannerLL = itemView.findViewById(R.id.adBannerLL);
            adIV = itemView.findViewById(R.id.adIV);
        }
    }

    /**
     * Loads one ad request when the holder is created. onBindViewHolder has no case for this type,
     * so a recycled holder keeps its ad.
     */
    public static class GoogleAdViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout adBannerLL;
        public AdView mAdView;

        public GoogleAdViewHolder(View itemView) {
            super(itemView);
            adBannerLL = itemView.findViewById(R.id.adBannerLL);
            mAdView = itemView.findViewById(R.id.bannerlistAD);

            // The listener below shows the container when an ad loads and hides it when loading
            // fails.
            AdRequest adRequest;
            adRequest = new AdRequest.Builder().build();

            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);

            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adBannerLL.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    adBannerLL.setVisibility(View.GONE);
                }
            });
        }
    }

    /**************************************
     * Descarga de imagen de publicidad
     **************************************/

    class DownloadAdImage extends AsyncTask<String, Void, Bitmap> {

        /**
         * Downloads an ad image off the main thread. Back on it, the image is shown only if the
         * holder's tag still names the same ad. key is the relative path, used as the cache key.
         */
        private Context context;
        private String key;
        private AdViewHolder holder;

        public DownloadAdImage(Context context, String key, AdViewHolder holder) {
            this.context = context;
            this.holder = holder;
            this.key = key;
        }

        protected Bitmap doInBackground(String... urls) {
            // Any exception yields null, which onPostExecute turns into the placeholder.
            try { return DrawableUtil.bitmapFromUrl(urls[0]); }
            catch (Exception e) { return null; }
        }

        protected void onPostExecute(Bitmap bitmap) {
            // The holder was bound to another ad meanwhile: only the cache takes this image.
            if (!key.equals(holder.adIV.getTag())) {
                if (bitmap != null) appManager.addBitmapToCache(key, bitmap);
                return;
            }
            // On failure the banner still appears, showing the no-photo placeholder.
            if(bitmap != null) {
                holder.adBannerLL.setVisibility(View.VISIBLE);
                holder.adIV.setVisibility(View.VISIBLE);
                holder.adIV.setImageBitmap(bitmap);
                appManager.addBitmapToCache(key, bitmap);

            } else {
                holder.adIV.setImageResource(R.drawable.no_photo_available);
                holder.adBannerLL.setVisibility(View.VISIBLE);
                holder.adIV.setVisibility(View.VISIBLE);
            }
        }
    }

    /**************************************
     * Descarga de imagen de Google Maps
     **************************************/

    class DownloadGoogleMapImage extends AsyncTask<String, Void, Bitmap> {

        /**
         * Downloads a warning's map image for one card. key is the map path, which is both the
         * cache key and the tag the card set at bind time.
         */
        private Context context;
        private String key;
        private ContentViewHolder holder;

        public DownloadGoogleMapImage(Context context, String key, ContentViewHolder holder) {
            this.context = context;
            this.key = key;
            this.holder = holder;
        }

        protected Bitmap doInBackground(String... urls) {
            try { return DrawableUtil.bitmapFromUrl(urls[0]); }
            catch (Exception e) { return null; }
        }

        protected void onPostExecute(Bitmap bitmap) {
            // The holder was recycled for another row meanwhile: only the cache takes this map.
            if (!key.equals(holder.google_mapsIV.getTag())) {
                if (bitmap != null) appManager.addBitmapToCache(key, bitmap);
                return;
            }
            // On success the map is shown and cached; on failure the placeholder is shown.
            if(bitmap != null) {
                holder.google_mapsIV.setImageBitmap(bitmap);
                appManager.addBitmapToCache(key, bitmap);

            } else
                holder.google_mapsIV.setImageResource(R.drawable.no_photo_available);

            // The map view is shown and the spinner hidden whichever way the download went.
            holder.google_mapsIV.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    /**************************************
     * Descarga de thumbnail de fotografías
     **************************************/

    class DownloadWarningPhotoThumbnail extends AsyncTask<String, Void, Pair<Bitmap, String>> {

        /**
         * Downloads a reduced photo for one card's photo view. key is the photo path, which is
         * also the view's tag.
         */
        private Context context;
        private String key;
        private ImageView photoIV;


        public DownloadWarningPhotoThumbnail(Context context, ImageView photoIV, String key) {
            this.context = context;
            this.photoIV = photoIV;
            this.key = key;
        }

        protected Pair<Bitmap, String> doInBackground(String... urls) {
            try {
                // Decodes at most 75 by 75 and pairs the bitmap with the URL it came from. An
                // exception returns a null pair.
                Bitmap bitmap = DrawableUtil.bitmapFromUrlMaxSize(urls[0], 75, 75);
                return new Pair<>(bitmap, urls[0]);
            }
            catch (Exception e) { return null; }
        }

        protected void onPostExecute(Pair<Bitmap, String> bitmapStringPair) {
            // The view was recycled for another row meanwhile: only the cache takes this photo.
            if (!key.equals(photoIV.getTag())) {
                if (bitmapStringPair != null && bitmapStringPair.first != null) appManager.addBitmapToCache(key, bitmapStringPair.first);
                return;
            }
            // A null pair hides the photo view and removes its listener. A pair holding a null
            // bitmap leaves the view as it was.
            if(bitmapStringPair != null) {
                Bitmap bitmap = bitmapStringPair.first;
                if (bitmap != null) {
                    photoIV.setImageBitmap(bitmap);
                    appManager.addBitmapToCache(key, bitmap);
                }

            } else {
                photoIV.setVisibility(View.GONE);
                photoIV.setImageResource(R.drawable.no_photo_available);
                photoIV.setClickable(false);
                photoIV.setOnClickListener(null);
            }
        }
    }

    /**************************************
     * Descarga de fotografías
     **************************************/

    class DownloadWarningPhoto extends AsyncTask<String, Void, Bitmap> {

        /**
         * Downloads a warning's full photo and opens it in a viewer app through a temporary file.
         */
        private Context context;

        public DownloadWarningPhoto(Context context) {
            this.context = context;
        }

        protected Bitmap doInBackground(String... urls) {
            try { return DrawableUtil.bitmapFromUrl(urls[0]); }
            catch (Exception e) { return null; }
        }

        protected void onPostExecute(Bitmap bitmap) {
            try {
                // If the download failed the bitmap is null: no file is made and the user is told.
                if (bitmap == null) {
                    Toast.makeText(mContext, mContext.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The JPEG is written at quality 100 to a new temporary file, and the stream is
                // closed before the URI is handed out, so the viewer reads a complete file.
                File photo = createTemporaryFile("warnmingPhoto", ".jpg");
                FileOutputStream fOut = new FileOutputStream(photo);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.close();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the activity start from this context. NO_HISTORY keeps the viewer
                // out of the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_HISTORY);
                // FileProvider maps the file to a content URI under the package name plus
                // ".provider", which must match a provider the app declares. The read grant lets
                // the viewer open it.
                intent.setDataAndType(FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".provider", photo), "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.startActivity(intent);

            } catch (Exception e) { e.printStackTrace(); }
        }

        /**
         * Creates the .temp directory under external storage when it is missing, then a uniquely
         * named file that starts with part and ends with ext. createTempFile requires a prefix of
         * at least three characters. The file is not deleted here.
         */
        private File createTemporaryFile(String part, String ext) throws Exception {
            File tempDir= new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.temp/");
            if(!tempDir.exists()) {
                tempDir.mkdirs();
            }
            return File.createTempFile(part, ext, tempDir);
        }
    }

    /**************************************
     * Descarga de imagen de autor warning
     **************************************/

    class DownloadAuthorPhoto extends AsyncTask<String, Void, Bitmap> {

        /**
         * Downloads an author avatar for one card. key is the author photo path, matched against
         * the avatar view's tag.
         */
        private Context context;
        private ContentViewHolder holder;
        private String key;

        public DownloadAuthorPhoto(Context context, ContentViewHolder holder, String key) {
            this.context = context;
            this.holder = holder;
            this.key = key;
        }

        protected Bitmap doInBackground(String... urls) {
            // Decodes at most 40 by 40. An exception yields null, which shows the default user
            // image.
            try { return DrawableUtil.bitmapFromUrlMaxSize(urls[0], 40, 40); }
            catch (Exception e) { return null; }
        }

        protected void onPostExecute(Bitmap bitmap) {
            // The holder was recycled for another row meanwhile: only the cache takes this photo.
            if (!key.equals(holder.authorPhotoCIV.getTag())) {
                if (bitmap != null) appManager.addBitmapToCache(key, bitmap);
                return;
            }
            // On success the avatar is shown and cached; otherwise the default user image is used.
            if (bitmap != null) {
                holder.authorPhotoCIV.setImageBitmap(bitmap);
                appManager.addBitmapToCache(key, bitmap);
            } else
                holder.authorPhotoCIV.setImageResource(R.drawable.default_user_image);
        }
    }

    /**************************************
     * Compartir warning tarea asincrona
     **************************************/

    class ShareWarning extends AsyncTask<String, Void, Bitmap> {
        /**
         * Downloads the share image, then builds one ACTION_SEND intent per app that can receive
         * it, each with text suited to it, and opens a chooser listing them. Any exception shows
         * the share error toast.
         */
        private Context context;
        private Warning warning;

        public ShareWarning(Context context, Warning warning) {
            this.context = context;
            this.warning = warning;
        }

        protected Bitmap doInBackground(String... urls) {
            try { return DrawableUtil.bitmapFromUrl(urls[0]); }
            catch (Exception e) { return null; }
        }

        protected void onPostExecute(Bitmap bitmap) {
            try {
                Uri photoUri = null;

                // Each matched app gets its own intent here, so texts can differ from one app to
                // another.
                List<Intent> targetShareIntents = new ArrayList<>();
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);

                if (bitmap != null) {
                    // With an image, the JPEG is written and attached as EXTRA_STREAM. This intent
                    // only serves to query handlers, so its MIME type decides which apps are
                    // listed.
                    shareIntent.setType("image/jpg");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    File photo = createTemporaryFile("warnmingShare", ".jpg");
                    FileOutputStream fOut = new FileOutputStream(photo);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.close();

                    photoUri = FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName() + ".provider", photo);

                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);

                } else {
                    // Without an image, handlers are queried for plain text and no file is
                    // written.
                    shareIntent.setType("text/plain");
                }

                // Returns every activity that accepts the probe intent. Each one gets its own copy
                // of the message below.
                List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(shareIntent, 0);

                for (ResolveInfo resInfo : resInfos) {
                    String packageName = resInfo.activityInfo.packageName;
                    Intent targetIntent = new Intent(android.content.Intent.ACTION_SEND);
                    if (bitmap != null) {
                        targetIntent.setType("image/jpeg");
                        targetIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                    } else
                        targetIntent.setType("text/plain");

                    // One package, matched by its exact name, gets a short text with a length
                    // budget. Every other app gets the long text.
                    if (TextUtils.equals(resInfo.activityInfo.packageName, "com.twitter.android")) {
                        String shareWarningShort = "";

                        // The short type label is indexed by warning type, so the array needs an
                        // entry for each type. The region title comes from getRegionTitle and is
                        // upper-cased.
                        shareWarningShort += context.getResources().getStringArray(R.array.warnings_share_types_short)[warning.getType()] + "-";

                        shareWarningShort += getRegionTitle(warning.getRegion()).toUpperCase() + "-";

                        // Day, short month and time in the device locale.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM HH:mm", Locale.getDefault());
                        shareWarningShort += sdf.format(warning.getCreationDate().getTime());

                        if (warning.getDescription() != null && !warning.getDescription().isEmpty())
                            shareWarningShort += "\n" + StringEscapeUtils.unescapeJava(warning.getDescription());

                        // maxSize is the budget for the text before the audio and map lines: 140,
                        // or 110 when there is audio.
                        int maxSize;

                        String audioText = "";
                        if (warning.getAudio_url() != null && !warning.getAudio_url().isEmpty()) {
                            audioText = "AUDIO:" + context.getString(R.string.url_uploads) + warning.getAudio_url();
                            maxSize = 110;
                        } else
                            maxSize = 140;

                        String map_url_link = "";
                        if (warning.getMap_url() != null && !warning.getMap_url().isEmpty()) {
                            map_url_link = "LOC:http://maps.google.com/?q=" + warning.getLatitude() + "," + warning.getLongitude();
                            // Espacio reservado para el enlace de localización
                            maxSize -= 4;
                            // A map link takes 4 and then 24 more off the budget, so 140 drops to
                            // 112 and 110 to 82.
                            maxSize = maxSize - 23 - 1;
                        }

                        // Longer text is cut to maxSize - 1 characters and an ellipsis added,
                        // exactly maxSize in all. Example: 200 characters with a map and no audio
                        // become 111 characters plus the ellipsis, 112 in total.
                        if (shareWarningShort.length() > maxSize)
                            shareWarningShort = shareWarningShort.substring(0, maxSize - 1) + "\u2026";

                        // The audio and map lines are added after the cut, so they are never
                        // truncated.
                        if (!audioText.isEmpty())
                            shareWarningShort += "\n" + audioText;

                        if (!map_url_link.isEmpty())
                            shareWarningShort += "\n" + map_url_link;

                        // The site line is added at the front only when the finished text plus 24
                        // stays within 140.
                        if (shareWarningShort.length() + 24 <= 140)
                            shareWarningShort = "www.app-site.example\n" + shareWarningShort;

                        targetIntent.putExtra(Intent.EXTRA_TEXT, shareWarningShort);
                        targetIntent.setPackage(packageName);
                        // The short intent names both package and activity class. The long intents
                        // below set only the package.
                        targetIntent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
                        targetShareIntents.add(targetIntent);
                    } else {
                        // The long text is the site line, the full date, the long type label and
                        // the address, then, when present, a location link, the decoded
                        // description, the audio link and the store links.
                        String shareWarning = "";
                        shareWarning += "www.app-site.example\n";

                        // The newline inside the pattern is output literally, so the type label
                        // starts on a new line.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm\n", Locale.getDefault());
                        shareWarning += sdf.format(warning.getCreationDate().getTime());

                        shareWarning += context.getResources().getStringArray(R.array.warnings_share_types_long)[warning.getType()];

                        shareWarning += "\n" + warning.getAddress();

                        if (warning.getMap_url() != null && !warning.getMap_url().isEmpty())
                            shareWarning += "\nLocalización: " + "http://maps.google.com/?q=" + warning.getLatitude() + ","
                                    + warning.getLongitude();

                        if (warning.getDescription() != null && !warning.getDescription().isEmpty())
                            shareWarning += "\nDescripción:\n" +  StringEscapeUtils.unescapeJava(warning.getDescription());

                        if (warning.getAudio_url() != null && !warning.getAudio_url().isEmpty())
                            shareWarning += "\nAudio: " + context.getString(R.string.url_uploads) + warning.getAudio_url();

                        shareWarning += "\nDescargue la app AvisosApp en: \n" +
                                "Android - http://play.google.com/store/apps/details?id=" + context.getPackageName() + "\n" +
                                "iOS - https://itunes.apple.com/es/app/YOUR_APP_SLUG/idYOUR_APP_ID?mt=8";

                        targetIntent.putExtra(Intent.EXTRA_TEXT, shareWarning);
                        targetIntent.setPackage(packageName);
                        targetShareIntents.add(targetIntent);
                    }
                }

                // The first target becomes the chooser's main intent and the rest are offered as
                // initial intents. When no app matched, remove(0) throws and the catch shows the
                // share error toast.
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), context.getString(R.string.text_share_with));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                context.startActivity(chooserIntent);

            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.error_share_warning), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        /**************************************
         * Obtener el título correcto de una región
         **************************************/

        private String getRegionTitle(String region) {

            // Looks up the region without regard to case, first among the preference regions and
            // then among subregions, and returns the title at the matching index. Returns null
            // when neither array holds it. Each titles array must line up index by index with its
            // values array.
            String[] regionsTitles = context.getResources().getStringArray(R.array.pref_regions_titles);
            String[] regionsValues = context.getResources().getStringArray(R.array.pref_regions_values);

            for (int i = 0 ; i < regionsValues.length ; i++) {
                if (regionsValues[i].equalsIgnoreCase(region)){
                    return regionsTitles[i];
                }
            }

            regionsTitles = context.getResources().getStringArray(R.array.subregions_titles);
            regionsValues = context.getResources().getStringArray(R.array.subregions_values);

            for (int i = 0 ; i < regionsValues.length ; i++) {
                if (regionsValues[i].equalsIgnoreCase(region)){
                    return regionsTitles[i];
                }
            }

            return null;
        }

        /**
         * Same helper as in DownloadWarningPhoto. Every share writes a new uniquely named file in
         * the .temp directory.
         */
        private File createTemporaryFile(String part, String ext) throws Exception {
            File tempDir= new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.temp/");
            if(!tempDir.exists()) {
                tempDir.mkdirs();
            }
            return File.createTempFile(part, ext, tempDir);
        }
    }
}
