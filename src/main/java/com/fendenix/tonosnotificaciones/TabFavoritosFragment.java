/*
 * Shows the user's favourite tones in a list with a small player bar. Choosing a row downloads
 * that tone in the background and plays it with a MediaPlayer, while a SeekBar follows its
 * progress through a Runnable that reposts itself every 100 ms. The play, previous and next
 * buttons work on mCurrentPosition, an index into the adapter's data, and every new tone goes
 * through saveasToPlay, which first releases the old player and cancels the earlier download. The
 * set button runs add, which asks for storage and write-settings permission (parking the tone in
 * mToneToAdd so onResume can retry), then saveas downloads and copies the file and setTono
 * registers it in MediaStore as the default ringtone, notification or alarm sound. Favourites come
 * from FavoritosDao when the view is created and on each resume, and the adapter's like button
 * toggles them and reloads the list.
 */
package com.fendenix.tonosnotificaciones;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.commonsware.cwac.provider.StreamProvider;
import com.fendenix.tonosnotificaciones.Adapters.TonosAdapter;
import com.fendenix.tonosnotificaciones.Database.FavoritosDao;
import com.fendenix.tonosnotificaciones.Model.Tono;
import com.fendenix.tonosnotificaciones.util.AppUtil;
import com.fendenix.tonosnotificaciones.util.PermissionsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TabFavoritosFragment extends Fragment implements MediaPlayer.OnPreparedListener, FragmentLifecycle {

    /**
     * List of favourite tones; it fills the layout at first and gets a weighted height once the
     * player bar is shown.
     */
    ListView list30;
    /**
     * Adapter over the favourites; onResumeFragment replaces it with a new instance, so code must
     * reach it through this field rather than keep an old reference.
     */
    TonosAdapter adapter;
    boolean permission;
    /**
     * Length of the prepared tone in milliseconds, used as the SeekBar maximum and as the final
     * progress on completion.
     */
    private int duration = 0;

    /**
     * The one player this fragment owns; stopMediaPlayer releases it and sets it to null before
     * play creates the next one.
     */
    MediaPlayer mMediaPlayer;
    private SeekBar seekBar;
    private ImageView ivPlay;
    private ImageView ivNext;
    private ImageView ivPrevius;
    private ImageView ivShare;
    private ImageView ivSet;
    private View viewReproductor;
    private TextView tvNombreTono;
    private ProgressBar pbReproductor;

    private TextView tvEmptyList;

    /**
     * True while a tone is meant to be playing; the tick loop, the play button, onCompletion and
     * onPauseFragment all read or reset it.
     */
    private boolean mPlaying;

    /**
     * Index into the adapter's data, not a list row. The value -1 means nothing is selected yet,
     * which keeps previous inactive and makes next go to index 0.
     */
    private int mCurrentPosition = -1;
    /**
     * Tone shown in the player bar and passed to share, add and saveasToPlay; null until a row has
     * been chosen.
     */
    private Tono mCurrentTone;
    /**
     * Latest playback download, kept so a newer choice or a pause can cancel it.
     */
    private AsyncTask<Void, Void, Tono> mPlayTask;


    /**
     * Moves the SeekBar to the player's position in milliseconds and reposts itself every 100 ms
     * while the player is running. Once the player is paused or finished, or mPlaying is false, it
     * stops rescheduling, so each start has to post it again. Exceptions from querying a player in
     * the wrong state are swallowed, which simply ends the loop.
     */
    private Runnable onEveryTick = new Runnable() {
        public void run() {
            if(mPlaying && mMediaPlayer != null){
                try {
                    if (seekBar != null) {
                        seekBar.setProgress(mMediaPlayer.getCurrentPosition());
                    }
                    if (mMediaPlayer.isPlaying()) {
                        seekBar.postDelayed(onEveryTick, 100);
                    }
                } catch (Exception e){
                    // ignored
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that this fragment's onOptionsItemSelected receives menu clicks.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_favoritos_fragment, container, false);

        tvEmptyList = view.findViewById(R.id.tvEmptyList);
        viewReproductor = view.findViewById(R.id.loReproductor);
        tvNombreTono = view.findViewById(R.id.tvTono);
        ivNext = view.findViewById(R.id.ivRight);
        ivPrevius = view.findViewById(R.id.ivLeft);
        ivPlay = view.findViewById(R.id.ivPlay);
        ivShare = view.findViewById(R.id.ivShare);
        ivSet = view.findViewById(R.id.ivSet);
        pbReproductor = view.findViewById(R.id.pbReproductor);

        seekBar = view.findViewById(R.id.seekBar);

        // Thumb tinting is limited to API 16 and up, where SeekBar.getThumb exists; the progress
        // track is tinted on every version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            seekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        }
        seekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,AppUtil.getPixels(2, getActivity()));
        lp.setMargins(0, 0, (int) (AppUtil.getPixels(1,getActivity()) * 0.5), 0);
        seekBar.setLayoutParams(lp);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
                // Only user drags seek the player, because progress written by the tick loop
                // arrives with fromTouch false. Values are milliseconds since the max is the
                // player's duration.
                if(fromTouch && viewReproductor.getVisibility() == View.VISIBLE && mMediaPlayer != null){
                    mMediaPlayer.seekTo(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        list30 = view.findViewById(R.id.list3);

        // The list starts at full size; onItemClick shrinks it when the player bar first appears.
        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        list30.setLayoutParams(param3);

        // Favourites are read on the UI thread; an empty result shows the empty-list label instead
        // of rows.
        ArrayList<Tono> data = FavoritosDao.getInstance(getActivity()).getAll();
        if(data.isEmpty()){
            tvEmptyList.setVisibility(View.VISIBLE);
        } else {
            tvEmptyList.setVisibility(View.GONE);
        }

        adapter = new TonosAdapter(getActivity(), mAdapterListener, data);
        list30.setAdapter(adapter);

        list30.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only on the first selection: the list gets a weighted height of 8.3 so it shares
                // the layout with the player bar, which then animates from alpha 0 to 1 and to a
                // translationY equal to its height.
                if (viewReproductor.getVisibility() != View.VISIBLE) {
                    LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1, 8.3F);
                    list30.setLayoutParams(param3);
                    viewReproductor.setVisibility(View.VISIBLE);

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        viewReproductor.setAlpha(0f);
                        viewReproductor.animate().translationY(viewReproductor.getHeight()).alpha(1.0f);
                    }
                }

                // The old tone is marked stopped and the bar reset before switching; saveasToPlay
                // then releases the old player.
                mPlaying = false;
                seekBar.setProgress(0);
                mCurrentTone = adapter.getItem(position);

                if (mCurrentTone != null) {
                    // The clicked row is turned into a data index, which previous, next and the
                    // adapter's selection all use.
                    mCurrentPosition = adapter.getDataPosition(position);
                    adapter.setDataSelection(mCurrentPosition);
                    tvNombreTono.setText(mCurrentTone.getNombre());
                    saveasToPlay(mCurrentTone);
                }
            }
        });

        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to play before a tone has been selected.
                if (mCurrentTone == null) {
                    return;
                }

                // Pause keeps the player and its position, so the next press can resume it with
                // start.
                if (mPlaying) {
                    mPlaying = false;
                    if (mMediaPlayer != null) {
                        mMediaPlayer.pause();
                    }
                    ivPlay.setImageResource(R.drawable.ic_play);
                } else {
                    // A paused or finished player is resumed with start (from the beginning after
                    // completion), and the tick loop is posted again because it stopped reposting
                    // when playback halted.
                    if (mMediaPlayer != null) {
                        mPlaying = true;
                        try {
                            mMediaPlayer.start();
                            seekBar.postDelayed(onEveryTick, 100);
                            ivPlay.setImageResource(R.drawable.ic_pause);
                            return;
                        } catch (Exception e) {
                            //ignored
                        }
                    }
                    // Reached when there is no player, for example after onPauseFragment released
                    // it, or when start threw; the tone is then downloaded and prepared again from
                    // the start.
                    mPlaying = false;
                    seekBar.setProgress(0);
                    saveasToPlay(mCurrentTone);
                }
            }
        });
        ivPrevius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At index 0, or with nothing selected (-1), there is no previous tone, so the
                // press is ignored.
                if (mCurrentPosition > 0) {
                    mPlaying = false;
                    seekBar.setProgress(0);

                    mCurrentPosition--;
                    adapter.setDataSelection(mCurrentPosition);
                    mCurrentTone = adapter.getTone(mCurrentPosition);
                    tvNombreTono.setText(mCurrentTone.getNombre());
                    saveasToPlay(mCurrentTone);
                }
            }
        });
        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With 3 tones the last index is 2, so next works from -1, 0 and 1; with an empty
                // list the bound is -1 and nothing happens.
                if (mCurrentPosition < adapter.getDataCount() - 1) {
                    mPlaying = false;
                    seekBar.setProgress(0);

                    mCurrentPosition++;
                    adapter.setDataSelection(mCurrentPosition);
                    mCurrentTone = adapter.getTone(mCurrentPosition);
                    tvNombreTono.setText(mCurrentTone.getNombre());
                    saveasToPlay(mCurrentTone);
                }
            }
        });


        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share(mCurrentTone);
            }
        });

        ivSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                add(mCurrentTone);
            }
        });

        return view;
    }

    /**
     * Shows an interstitial through the host only when it is a PrincipalActivity; any other host
     * makes this a no-op.
     */
    private void displayInterstitial(){
        FragmentActivity activity = getActivity();
        if (activity instanceof PrincipalActivity) {
            ((PrincipalActivity) activity).displayInterstitial();
        }
    }


    /**
     * Stop, reset and release each sit in their own try block, so a failing step, such as stop in
     * a state that does not allow it, still lets release run. The field is nulled so every later
     * null check sees no player.
     */
    private void stopMediaPlayer() {
        if(mMediaPlayer != null){
            try {
                mMediaPlayer.stop();
            } catch (Exception e){}
            try {
                mMediaPlayer.reset();
            } catch (Exception e){}
            try {
                mMediaPlayer.release();
            } catch (Exception e){}
            mMediaPlayer = null;
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        // Reloads the favourites first, then replays a pending add: after the user returns from
        // the permission dialog or the write-settings screen, the stored tone goes through add and
        // its checks again.
        onResumeFragment();

        if (mToneToAdd != null) {
            Tono tono = mToneToAdd;
            mToneToAdd = null;
            this.add(tono);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A refused storage permission drops the pending tone, so onResume does not ask again.
        if (requestCode == PERMISSIONS_REQUEST_CODE && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            mToneToAdd = null;
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Tone waiting on a permission; add sets it when it has to ask, and it is cleared by onResume
     * before the retry or by a refused storage permission.
     */
    private Tono mToneToAdd;

    /**
     * Two gates run in order: the runtime storage permission, then the write-settings check from
     * PermissionsUtils. Each failing gate saves the tone in mToneToAdd and returns, and onResume
     * calls add again later. Once both pass, a dialog offers the three sound types.
     */
    public void add(final Tono tono){

        int granted = PermissionsUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(granted != PackageManager.PERMISSION_GRANTED) {
            mToneToAdd = tono;
            String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
            return;
        }

        if (!PermissionsUtils.checkWriteSetting(getContext())) {
            mToneToAdd = tono;
            PermissionsUtils.requestWriteSetting(getContext());
            return;
        }

        final CharSequence [] items;
        final Integer [] images;
        items = new CharSequence[]{"Establecer como tono de llamada",
                "Establecer como SMS/Notificación/Whatsapp",
                "Establecer como Alarma",};

        images = new Integer[]{
                R.drawable.ic_heart_blue,
                R.drawable.ic_share_blue
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pos) {
                // Positions 0, 1 and 2 follow the order of items and map to the ringtone,
                // notification and alarm types. saveas only starts background work, so the toast
                // and interstitial appear right away while the download and registration continue.
                switch (pos) {
                    case 0:
                        saveas(RingtoneManager.TYPE_RINGTONE, tono);
                        Toast.makeText(getActivity().getBaseContext(), "Se estableció como tono llamada",
                                Toast.LENGTH_SHORT).show();
                        displayInterstitial();
                        break;


                    case 1:
                        saveas(RingtoneManager.TYPE_NOTIFICATION, tono);
                        Toast.makeText(getActivity().getBaseContext(), "Se estableció como SMS/Notificación/Whatsapp",
                                Toast.LENGTH_SHORT).show();
                        displayInterstitial();
                        break;


                    case 2:
                        saveas(RingtoneManager.TYPE_ALARM, tono);
                        Toast.makeText(getActivity().getBaseContext(), "Se estableció como Alarma",
                                Toast.LENGTH_SHORT).show();
                        displayInterstitial();
                        break;
                }
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Downloads the tone, copies it into the public media folder for its type and hands the result
     * to setTono on the UI thread. It works on a copy of the Tono, so the caller's tone keeps its
     * original resource id. A null path at either step or an IOException ends with null and an
     * error toast.
     */
    public void saveas(final int type, final Tono tono){

        new AsyncTask<Void, Void, Tono>(){

            @Override
            protected Tono doInBackground(Void... voids) {
                FragmentActivity activity = getActivity();
                if (activity == null){
                    return null;
                }

                Tono tonoForDownload = new Tono(tono.getId(), tono.getNombre(), tono.getFechaModificacion(), tono.getUrlTono(), tono.getResourceId(), tono.getCategoriaId());

                // The file name is the last URL segment: "a/b/tono.mp3" gives "tono.mp3", and a
                // URL with no slash is used whole.
                String[] separated = tonoForDownload.getUrlTono().split("/");
                String filename = separated[separated.length - 1];
                String localFilePath = "";

                try{
                    // The folder starts as Ringtones, so a type other than the three listed also
                    // lands there.
                    String mediaFolder = Environment.DIRECTORY_RINGTONES;
                    switch (type){
                        case RingtoneManager.TYPE_RINGTONE:
                            mediaFolder = Environment.DIRECTORY_RINGTONES;
                            break;
                        case RingtoneManager.TYPE_NOTIFICATION:
                            mediaFolder = Environment.DIRECTORY_NOTIFICATIONS;
                            break;
                        case RingtoneManager.TYPE_ALARM:
                            mediaFolder = Environment.DIRECTORY_ALARMS;
                            break;
                    }

                    localFilePath = AppUtil.downloadFile(tonoForDownload.getUrlTono(), filename, activity);
                    if (localFilePath == null){
                        return null;
                    }
                    // The copy in the shared media folder is the path that becomes the resource id
                    // used by setTono.
                    localFilePath = AppUtil.copyToExternalMediaFolder(activity, mediaFolder, localFilePath);
                    if (localFilePath == null){
                        return null;
                    }
                } catch (IOException e) {
                    return null;
                }

                tonoForDownload.setResourceId(localFilePath);

                return tonoForDownload;
            }

            @Override
            protected void onPostExecute(Tono localTono) {
                // The fragment may have lost its activity during the download, and setTono needs
                // one.
                if (getActivity() == null){
                    return;
                }

                if (localTono == null) {
                    Toast.makeText(getActivity(), "Error accediendo al almacenamiento", Toast.LENGTH_SHORT).show();
                    return;
                }
                setTono(type, localTono);
            }
        }.execute();
    }

    /**
     * Registers the sound file in the media store and makes it the default sound of the given type.
     */
    private boolean setTono(int type, Tono tonoFile) {
        // Here the resource id is the absolute file path that saveas wrote.
        String selectedRingtone = tonoFile.getResourceId();

        File soundFile = new File(selectedRingtone);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, tonoFile.getNombre());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, tonoFile.getNombre());
        values.put(MediaStore.MediaColumns.SIZE, soundFile.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        // All four kind flags start false and only the one matching type is set true; a type other
        // than the three leaves all of them false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);


        if (RingtoneManager.TYPE_RINGTONE == type) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        } else if (RingtoneManager.TYPE_NOTIFICATION == type){
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        } else if (RingtoneManager.TYPE_ALARM == type){
            values.put(MediaStore.Audio.Media.IS_ALARM, true);

        }
        // Picks the MediaStore audio table for the storage that the file's path lies on.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());

        // Replace any previous entry for this file, then insert it into the database
        getActivity().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + " LIKE ? ",new String[]{soundFile.getAbsolutePath()});

        // If insert returns null, that null is passed to setActualDefaultRingtoneUri and the
        // method returns false.
        Uri newUri = getActivity().getApplicationContext().getContentResolver().insert(uri, values);
        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), type, newUri);
        // Reading the default back lets the result confirm the change: true only when it equals
        // the inserted row's URI.
        Uri uriRingtone = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), type);


        // Before KitKat the file is also handed to the media scanner; its completion callback does
        // nothing.
        if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
            MediaScannerConnection.scanFile(getActivity(), new String[] { soundFile.getAbsolutePath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {

                }
            });
        }

        return newUri != null && newUri.equals(uriRingtone);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Rating opens a market: URI; when no app handles it, the ActivityNotFoundException falls
        // back to the store's web page.
        if (item.getItemId() == R.id.menu_rateapp) {
            String appPackageName = getActivity().getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
        if (item.getItemId() == R.id.config) {
            Intent intent = new Intent(getActivity(), AyudaActivity.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menu_moreapp) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")));
        }
        // Returns false for every item, so the click is never reported as consumed.
        return false;
    }

    /**
     * Prepares playback of a tone: the play button gives way to a spinner, the current player is
     * released and any earlier download cancelled, then a new task downloads the file. The local
     * path is written into the passed Tono, usually mCurrentTone, and onPostExecute hands it to
     * play.
     */
    public void saveasToPlay(final Tono tono){

        ivPlay.setVisibility(View.INVISIBLE);
        pbReproductor.setVisibility(View.VISIBLE);
        stopMediaPlayer();
        // Only the last tone chosen plays: an earlier download still running is dropped.
        if (mPlayTask != null) {
            // cancel(false) lets the old download finish but skips its onPostExecute, so it can
            // neither start a stale tone nor change the buttons.
            mPlayTask.cancel(false);
        }

        AsyncTask<Void, Void, Tono> task = new AsyncTask<Void, Void, Tono>(){

            @Override
            protected Tono doInBackground(Void... voids) {
                FragmentActivity activity = getActivity();
                if (activity == null){
                    return null;
                }

                String[] separated = tono.getUrlTono().split("/");
                String filename = separated[separated.length - 1];
                String localFilePath = "";

                try{
                    localFilePath = AppUtil.downloadFile(tono.getUrlTono(), filename, activity);
                } catch (IOException e) {
                    return null;
                }

                if (localFilePath == null){
                    return null;
                }

                tono.setResourceId(localFilePath);

                return tono;
            }

            @Override
            protected void onPostExecute(Tono localTono) {
                if (localTono == null) {
                    // A failed download brings the play button back, so the tone can be tried
                    // again.
                    pbReproductor.setVisibility(View.GONE);
                    ivPlay.setVisibility(View.VISIBLE);
                    ivPlay.setImageResource(R.drawable.ic_play);
                    return;
                }

                // A success that arrives after the fragment lost its activity stops here, before
                // play would need a context.
                if (getActivity() == null){
                    return;
                }


                pbReproductor.setVisibility(View.GONE);
                ivPlay.setVisibility(View.VISIBLE);
                ivPlay.setImageResource(R.drawable.ic_pause);
                play(localTono.getResourceId());
            }
        };
        mPlayTask = task;

        // The thread pool lets this download run alongside saveas and share, which call execute
        // and so share the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else{
            task.execute();
        }
    }

    /**
     * Marks the tone as playing, refreshes the list, replaces the player and prepares it
     * asynchronously; onPrepared then starts it. The resource id is a file path parsed as a Uri.
     * Setup errors are ignored and leave no prepared player.
     */
    public void play(String resourceId){
        mPlaying = true;
        adapter.notifyDataSetChanged();
        try {
            stopMediaPlayer();

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(getActivity(), Uri.parse(resourceId));
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // ignored
        }

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Duration in milliseconds becomes the SeekBar max, matching the positions the tick loop
        // writes.
        duration = mediaPlayer.getDuration();
        seekBar.setMax(duration);
        // The first tick runs 100 ms later, after start below has run, so its isPlaying check
        // keeps the loop going.
        seekBar.postDelayed(onEveryTick, 100);

        mediaPlayer.start();

        // On completion the bar is pinned to the full duration and mPlaying is cleared; the player
        // is kept, so the play button can call start on it again.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                ivPlay.setImageResource(R.drawable.ic_play);
                seekBar.setProgress(duration);
                mPlaying = false;
            }
        });

        displayInterstitial();
    }

    /**
     * Leaving the screen shows an interstitial, then stops playback through onPauseFragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        displayInterstitial();

        onPauseFragment();
    }

    @Override
    public void onPauseFragment() {
        mPlaying = false;
        // A tone still downloading does not start; the play button comes back to start it again.
        if (mPlayTask != null) {
            mPlayTask.cancel(false);
        }
        if(ivPlay != null){
            ivPlay.setImageResource(R.drawable.ic_play);
            ivPlay.setVisibility(View.VISIBLE);
            pbReproductor.setVisibility(View.GONE);
        }
        stopMediaPlayer();
    }

    @Override
    public void onResumeFragment() {
        if(getView() == null){
            return;
        }

        ArrayList<Tono> data = FavoritosDao.getInstance(getActivity()).getAll();
        if(data.isEmpty()){
            tvEmptyList.setVisibility(View.VISIBLE);
        } else {
            tvEmptyList.setVisibility(View.GONE);
        }

        adapter = new TonosAdapter(getActivity(), mAdapterListener, data);
        adapter.setDataSelection(mCurrentPosition);
        list30.setAdapter(adapter);
    }

    /**
     * Downloads the tone and offers it to other apps through a chooser. The file is exposed as a
     * content Uri from StreamProvider under Constants.STREAM_PROVIDER_AUTHORITY, and
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it. Failure or a lost activity
     * ends without a message.
     */
    public void share(final Tono tono){

        new AsyncTask<Void, Void, Tono>(){

            @Override
            protected Tono doInBackground(Void... voids) {
                FragmentActivity activity = getActivity();
                if (activity == null){
                    return null;
                }

                String[] separated = tono.getUrlTono().split("/");
                String filename = separated[separated.length - 1];
                String localFilePath = "";

                try{

                    localFilePath = AppUtil.downloadFile(tono.getUrlTono(), filename, activity);

                } catch (IOException e) {
                    return null;
                }

                if (localFilePath == null){
                    return null;
                }

                // The caller's Tono, often mCurrentTone, is changed in place, so its resource id
                // becomes the downloaded path.
                tono.setResourceId(localFilePath);

                return tono;
            }

            @Override
            protected void onPostExecute(Tono localTono) {
                if (getActivity() == null){
                    return;
                }

                if (localTono == null) {
                    return;
                }

                String[] separated = localTono.getUrlTono().split("/");
                String file = separated[separated.length - 1];

                String audioPath = localTono.getResourceId();
                File sourceFile = new File(audioPath);
                Uri contentUri = StreamProvider.getUriForFile(Constants.STREAM_PROVIDER_AUTHORITY, sourceFile);

                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, contentUri);
                share.putExtra(Intent.EXTRA_TEXT, "Tono enviado desde https://play.google.com/store/apps/details?id=com.fendenix.tonosnotificaciones");
                share.setType("audio/*");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Compartir Tono"));

            }
        }.execute();

    }

    /**
     * Like toggle: a tone that FavoritosDao finds by id and name is deleted by id, and any other
     * tone is inserted. The list is then reloaded into the same adapter, so on this tab an unliked
     * tone drops out at once, and the empty label follows the new count.
     */
    private final TonosAdapter.Listener mAdapterListener = new TonosAdapter.Listener() {
        @Override
        public void onLikeClick(TonosAdapter adapter, View view, int position, int dataPosition) {
            // Looks the tone up by its data index, not by the list row.
            Tono tono = adapter.getTone(dataPosition);
            if (tono == null) {
                return;
            }

            FavoritosDao favoritosDao = FavoritosDao.getInstance(getActivity());

            Tono localTono = favoritosDao.get(tono.getId(), tono.getNombre());

            if (localTono == null) {
                favoritosDao.insert(tono);
            } else {
                favoritosDao.del(tono.getId());
            }

            ArrayList<Tono> data = favoritosDao.getAll();
            adapter.setData(data);
            adapter.notifyDataSetChanged();
            if (data.isEmpty()) {
                tvEmptyList.setVisibility(View.VISIBLE);
            } else {
                tvEmptyList.setVisibility(View.GONE);
            }
        }
    };
}
