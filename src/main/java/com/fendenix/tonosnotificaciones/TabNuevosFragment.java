/*
 * Lists the newest tones from the local database in a list with a small player panel below it.
 * From the panel or the list, a tone can be marked as a favourite, played, shared, or set as the
 * ringtone, notification or alarm sound. Choosing a row, or pressing previous or next, sets
 * mCurrentPosition and mCurrentTone and calls saveasToPlay, which downloads the file in a
 * background task and passes its path to play. play prepares a MediaPlayer asynchronously, and
 * onPrepared starts it and the seek-bar tick loop. mPlaying, mMediaPlayer and mPlayTask are shared
 * by the click handlers, the lifecycle callbacks and the tasks. Setting a tone needs storage
 * permission and the write-settings grant; a tone waiting on either is parked in mToneToAdd and
 * retried from onResume.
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
import com.fendenix.tonosnotificaciones.Database.TonosDao;
import com.fendenix.tonosnotificaciones.Model.Tono;
import com.fendenix.tonosnotificaciones.util.AppUtil;
import com.fendenix.tonosnotificaciones.util.Connectivity;
import com.fendenix.tonosnotificaciones.util.PermissionsUtils;
import com.fendenix.tonosnotificaciones.webservices.SyncUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TabNuevosFragment extends Fragment implements MediaPlayer.OnPreparedListener, FragmentLifecycle {

	/**
	 * Request code for the storage permission request, matched in onRequestPermissionsResult to
	 * tell this request apart from others.
	 */
	private static final int PERMISSIONS_REQUEST_CODE = 1;

	/**
	 * List of the newest tones; its layout params change from full height to a weighted share once
	 * the player panel first appears.
	 */
	ListView list30;

	TonosAdapter adapter;
	boolean permission;
	MediaPlayer mMediaPlayer;

	private View viewReproductor;
	private TextView tvNombreTono;
	private ImageView ivPlay;
	private ImageView ivShare;
	private ImageView ivSet;
	private ImageView ivNext;
	private ImageView ivPrevius;
	private SeekBar seekBar;
	private ProgressBar pbReproductor;
	/**
	 * Length of the prepared tone in milliseconds; it is the seek bar maximum, and the bar is set
	 * to it when playback completes.
	 */
	private int duration = 0;
	/**
	 * True while a tone is meant to be playing; play sets it before preparation finishes, and
	 * pause, completion, a new selection and onPauseFragment clear it. The tick loop and the play
	 * button both read it.
	 */
	private boolean mPlaying;
	/**
	 * Index into the adapter's data rather than the visible row; it stays -1 until a row is
	 * chosen, so the previous button has no effect before then.
	 */
	private int mCurrentPosition = -1;
	private Tono mCurrentTone;
	/**
	 * Tone waiting for a permission or the write-settings grant; onResume takes it and calls add
	 * again.
	 */
	private Tono mToneToAdd;
	/**
	 * Latest download-and-play task, kept so that a newer selection or onPauseFragment can cancel
	 * it.
	 */
	private AsyncTask<Void, Void, Tono> mPlayTask;

	/**
	 * Runs every 100 ms. It reschedules itself only while mPlaying is set
	 * and the player reports it is playing, so clearing mPlaying or nulling mMediaPlayer ends the
	 * loop on the next tick. MediaPlayer throws IllegalStateException when queried in the wrong
	 * state, so errors are swallowed rather than crashing the UI thread.
	 */
	private Runnable onEveryTick = new Runnable() {
		public void run() {
			if (mPlaying && mMediaPlayer != null) {
				try {
					if (seekBar != null) {
						// Progress is in milliseconds, which matches the maximum that onPrepared
						// sets from the player's duration.
						seekBar.setProgress(mMediaPlayer.getCurrentPosition());
					}
					if (mMediaPlayer.isPlaying()) {
						seekBar.postDelayed(onEveryTick, 100);
					}
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Toggles a favourite: the lookup by id and name returning null means the tone is absent and
	 * is inserted, otherwise it is deleted by id; the adapter is then notified to redraw its rows.
	 */
	private final TonosAdapter.Listener mAdapterListener = new TonosAdapter.Listener() {
		@Override
		public void onLikeClick(TonosAdapter adapter, View v, int position, int dataPosition) {
			Tono tono = adapter.getItem(position);
			FavoritosDao favoritosDao = FavoritosDao.getInstance(getActivity());
			if (favoritosDao.get(tono.getId(), tono.getNombre()) == null) {
				favoritosDao.insert(tono);
			} else {
				favoritosDao.del(tono.getId());
			}
			adapter.notifyDataSetChanged();
		}

	};

	private ProgressBar progresbar;


	/**
	 * Shows an interstitial only when the host is PrincipalActivity and does nothing otherwise; it
	 * is called after a tone is set, when a tone is prepared, and on every onPause.
	 */
	private void displayInterstitial() {
		FragmentActivity activity = getActivity();
		if (activity instanceof PrincipalActivity) {
			PrincipalActivity principalActivity = (PrincipalActivity) activity;
			principalActivity.displayInterstitial();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The menu items are handled in onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.tab_nuevos_fragment, container, false);

		viewReproductor = view.findViewById(R.id.loReproductor);
		tvNombreTono = view.findViewById(R.id.tvTono);
		ivNext = view.findViewById(R.id.ivRight);
		ivPrevius = view.findViewById(R.id.ivLeft);
		ivPlay = view.findViewById(R.id.ivPlay);
		ivShare = view.findViewById(R.id.ivShare);
		ivSet = view.findViewById(R.id.ivSet);
		pbReproductor = view.findViewById(R.id.pbReproductor);
		seekBar = view.findViewById(R.id.seekBar);
		// SeekBar.getThumb exists only from API 16, so the thumb is tinted only on those versions;
		// the progress drawable below is tinted on all versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			seekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
		}

		seekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

		LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.getPixels(2, getActivity()));
		// The right margin is half of AppUtil.getPixels(1, ...) truncated to int; for example, a
		// value of 3 gives a margin of 1.
		llparams.setMargins(0, 0, (int)(AppUtil.getPixels(1, getActivity()) * 0.5), 0);
		seekBar.setLayoutParams(llparams);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The tick loop's own setProgress calls arrive with fromUser false, so only a
				// user's drag seeks the player and the loop does not seek into itself.
				if (fromUser && viewReproductor.getVisibility() == View.VISIBLE) {
					if (mMediaPlayer != null) {
						mMediaPlayer.seekTo(progress);
					}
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
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		list30.setLayoutParams(params2);

		// First fill comes from the local store before any sync; AsyncTonos and onResumeFragment
		// rebuild the adapter later.
		final ArrayList<Tono> dataModels = TonosDao.getInstance(getActivity()).getNews();

		adapter = new TonosAdapter(getActivity(), mAdapterListener, dataModels);
		list30.setAdapter(adapter);

		list30.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

				if (viewReproductor.getVisibility() != View.VISIBLE) {
					// Height 1 with weight 8.3 makes the list share its parent by weight with the
					// panel that is about to become visible.
					LinearLayout.LayoutParams weightParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1, 8.3f);
					list30.setLayoutParams(weightParam);
					viewReproductor.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
						viewReproductor.setAlpha(0.0f);
						viewReproductor.animate().translationY(viewReproductor.getHeight()).alpha(1.0f);
					}

				}

				// Clearing mPlaying first stops the previous tone's tick loop at its next tick.
				mPlaying = false;
				seekBar.setProgress(0);
				mCurrentTone = adapter.getItem(position);
				if (mCurrentTone != null) {
					// The clicked row is mapped to a data position so that previous and next can
					// step through the data by index.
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
				// Nothing happens until a tone has been chosen.
				if (mCurrentTone == null) {
					return;
				}
				if (mPlaying) {
					mPlaying = false;
					if (mMediaPlayer != null) {
						mMediaPlayer.pause();
					}
					ivPlay.setImageResource(R.drawable.ic_play);
				} else {
					// Resumes an existing player; if there is none, or start throws, control falls
					// through and the tone is loaded again through saveasToPlay.
					if (mMediaPlayer != null) {
						mPlaying = true;
						try {
							mMediaPlayer.start();
							seekBar.postDelayed(onEveryTick, 100);
							ivPlay.setImageResource(R.drawable.ic_pause);
							return;
						} catch (Exception ex) {
						}
					}
					mPlaying = false;
					seekBar.setProgress(0);
					saveasToPlay(mCurrentTone);
				}
			}
		});

		ivPrevius.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Previous and next keep mCurrentPosition within 0 to getDataCount()-1 and then
				// load the tone at the new index.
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
				if (mCurrentPosition < adapter.getDataCount()-1) {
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

		progresbar = view.findViewById(R.id.tab_nuevos_progress_bar);
		// The spinner is hidden only in AsyncTonos.onPostExecute, so it stays visible when no sync
		// is started.
		progresbar.setVisibility(View.VISIBLE);

		if(Connectivity.isConnected(getActivity())) {
			new AsyncTonos().execute();
		}


		return view;
	}


	/**
	 * Each teardown step has its own try so that a failure in one, such as stop throwing
	 * IllegalStateException on an unprepared player, does not skip the rest; nulling the field
	 * signals to other code that there is no player.
	 */
	private void stopMediaPlayer() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
			} catch (Exception e) {
			}
			try {
				mMediaPlayer.reset();
			} catch (Exception e) {
			}
			try {
				mMediaPlayer.release();
			} catch (Exception e) {
			}
			mMediaPlayer = null;
		}

	}



	@Override
	public void onResume() {
		super.onResume();

		onResumeFragment();

		// The field is cleared before add runs; if a grant is still missing, add parks the tone
		// again.
		if (mToneToAdd != null) {
			Tono toneToAdd = mToneToAdd;
			mToneToAdd = null;
			add(toneToAdd);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A refused storage permission drops the pending tone, so onResume does not ask again.
		if (requestCode == PERMISSIONS_REQUEST_CODE && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			mToneToAdd = null;
		}
	}


	public void add(final Tono tono) {
		// The two checks run in order, storage permission first and then write settings; each one
		// parks the tone and returns before the dialog is shown.
		if (PermissionsUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			mToneToAdd = tono;
			requestPermissions(
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSIONS_REQUEST_CODE);
			return;
		}
		if (!PermissionsUtils.checkWriteSetting(getContext())) {
			mToneToAdd = tono;
			PermissionsUtils.requestWriteSetting(getContext());
			return;
		}


		// The item order maps to switch cases 0, 1 and 2: ringtone, notification and alarm.
		final CharSequence[] items = { "Establecer como tono de llamada", "Establecer como SMS/Notificación/Whatsapp","Establecer como Alarma" };
		Integer imgid[]={R.drawable.ic_heart_blue,R.drawable.ic_share_blue};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Each toast appears as soon as saveas starts its task, not when the task
				// finishes; a later failure shows an error toast from onPostExecute.
				switch (item) {
					case 0:
						saveas(RingtoneManager.TYPE_RINGTONE, tono);

						Toast.makeText(getActivity().getBaseContext(), "Se estableció como tono llamada", Toast.LENGTH_SHORT).show();
						displayInterstitial();
						break;
					case 1:
						saveas(RingtoneManager.TYPE_NOTIFICATION, tono);

						Toast.makeText(getActivity().getBaseContext(), "Se estableció como SMS/Notificación/Whatsapp", Toast.LENGTH_SHORT).show();
						displayInterstitial();
						break;
					case 2:
						saveas(RingtoneManager.TYPE_ALARM, tono);

						Toast.makeText(getActivity().getBaseContext(), "Se estableció como Alarma", Toast.LENGTH_SHORT).show();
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
	 * Downloads the tone in the background, copies it into the public folder for the type, then
	 * registers it with MediaStore on the UI thread through setTono. It works on a copy, so the
	 * caller's Tono keeps its resourceId.
	 */
	public void saveas(final int type, final Tono tono) {

		new AsyncTask<Void, Void, Tono>() {

			@Override
			protected Tono doInBackground(Void... params) {

				FragmentActivity activity = getActivity();
				if (activity == null) {
					return null;
				}

				Tono tonoCopy = new Tono(tono.getId(), tono.getNombre(), tono.getFechaModificacion(), tono.getUrlTono(), tono.getResourceId(), tono.getCategoriaId());
				// The filename is the last path segment: ".../bell.mp3" gives "bell.mp3". Because
				// split drops trailing empty strings, "a/b/" gives "b".
				String[] parts = tonoCopy.getUrlTono().split("/");
				String filename = parts[parts.length - 1];
				String filePath = "";
				try {
					// Ringtones is the default folder for any type other than the three listed.
					String directory = Environment.DIRECTORY_RINGTONES;
					switch (type) {
						case RingtoneManager.TYPE_ALARM : directory = Environment.DIRECTORY_ALARMS;
							break;
						case RingtoneManager.TYPE_NOTIFICATION : directory = Environment.DIRECTORY_NOTIFICATIONS;
							break;
						case RingtoneManager.TYPE_RINGTONE : directory = Environment.DIRECTORY_RINGTONES;
							break;
					}
					// A null from either the download or the copy makes the task return null, and
					// onPostExecute then shows the storage error.
					filePath = AppUtil.downloadFile(tonoCopy.getUrlTono(), filename, activity);
					if (filePath == null) {
						return null;
					}
					filePath = AppUtil.copyToExternalMediaFolder(activity, directory, filePath);
					if (filePath == null) {
						return null;
					}
				} catch (IOException e) {
					return null;
				}
				tonoCopy.setResourceId(filePath);

				return tonoCopy;
			}


			@Override
			protected void onPostExecute(Tono tono) {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}

				if (tono == null) {
					Toast.makeText(activity, "Error accediendo al almacenamiento", Toast.LENGTH_SHORT).show();
					return;
				}

				setTono(type, tono);

			}
		}.execute();
	}

	/**
	 * Builds a MediaStore row for the file with only the flag for the given type set to true,
	 * replaces any older row for the same path, and makes the new row the default for the type. It
	 * returns true only when reading the default back gives the URI that was just inserted.
	 */
	private boolean setTono(int type, Tono tono) {
		final String filePath = tono.getResourceId();
		final File soundFile = new File(filePath);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, tono.getNombre());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, tono.getNombre());
		values.put(MediaStore.MediaColumns.SIZE, soundFile.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		if (RingtoneManager.TYPE_RINGTONE == type) {
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		} else if (RingtoneManager.TYPE_NOTIFICATION == type) {
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		} else if (RingtoneManager.TYPE_ALARM == type) {
			values.put(MediaStore.Audio.Media.IS_ALARM, true);
		}

		// Chooses the internal or the external audio table based on where the path lies.
		final Uri filesUri = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());

		// Deleting earlier rows for this path first means that setting the same tone again does
		// not add a second row.
		getActivity().getContentResolver().delete(filesUri, MediaStore.MediaColumns.DATA + " LIKE ? ", new String[]{soundFile.getAbsolutePath()});
		final Uri newUri = getActivity().getApplicationContext().getContentResolver().insert(filesUri, values);

		RingtoneManager.setActualDefaultRingtoneUri(getActivity(),type, newUri);

		final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), type);

		// The file is scanned only on versions before KITKAT.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			MediaScannerConnection.scanFile(getActivity(),
					new String[]{soundFile.getAbsolutePath()},
					null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
						}
					});
		}

		return newUri != null && newUri.equals(uri);
	}


	/**
	 * Downloads the tone and stores the local path on the passed Tono itself, then offers the file
	 * to other apps through a chooser. Any failure ends silently, with no message shown.
	 */
	public void share(final Tono tono) {

		new AsyncTask<Void, Void, Tono>() {

			@Override
			protected Tono doInBackground(Void... params) {

				FragmentActivity activity = getActivity();
				if (activity == null) {
					return null;
				}

				String[] parts = tono.getUrlTono().split("/");
				String filename = parts[parts.length - 1];
				String filePath = "";
				try {
					filePath = AppUtil.downloadFile(tono.getUrlTono(), filename, activity);
				} catch (IOException e) {
					return null;
				}
				if (filePath == null) {
					return null;
				}
				tono.setResourceId(filePath);

				return tono;
			}


			@Override
			protected void onPostExecute(Tono tono) {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				if (tono == null) {
					return;
				}

				String[] parts = tono.getUrlTono().split("/");
				String filename = parts[parts.length - 1];
				String filePath = tono.getResourceId();

				File file = new File(filePath);
				// The file is exposed as a content URI from StreamProvider under the app's
				// authority; FLAG_GRANT_READ_URI_PERMISSION lets the app that receives it read the
				// stream.
				Uri uri = StreamProvider.getUriForFile(Constants.STREAM_PROVIDER_AUTHORITY, file);
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Tono enviado desde https://play.google.com/store/apps/details?id=com.fendenix.tonosnotificaciones");
				sendIntent.setType("audio/*");
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(sendIntent, "Compartir Tono"));
			}
		}.execute();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId()==R.id.menu_rateapp)
		{
			final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
			try {
				// The store app is tried first; if no activity handles market URIs,
				// ActivityNotFoundException leads to opening the web listings instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.fendenix.tonosnotificaciones")));
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.fendenix.tonosnotificacionesinter")));
			}
		}

		if (item.getItemId()==R.id.menu_moreapp) {

			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789")));
		}

		// Returning false lets normal menu processing continue to other handlers.
		return false;
	}

	/**
	 * Swaps the play button for a spinner, stops the current player, cancels the earlier task, and
	 * downloads the tone on the thread pool so it is not queued behind other AsyncTasks on the
	 * serial executor.
	 */
	public void saveasToPlay(final Tono tono) {

		ivPlay.setVisibility(View.INVISIBLE);
		pbReproductor.setVisibility(View.VISIBLE);
		stopMediaPlayer();
		// Only the last tone chosen plays: an earlier download still running is dropped.
		if (mPlayTask != null) {
			// cancel(false) does not interrupt the download, but a cancelled AsyncTask calls
			// onCancelled instead of onPostExecute, so the stale result never reaches play.
			mPlayTask.cancel(false);
		}
		AsyncTask<Void, Void, Tono> task = new AsyncTask<Void, Void, Tono>() {

			@Override
			protected Tono doInBackground(Void... params) {

				FragmentActivity activity = getActivity();
				if (activity == null) {
					return null;
				}


				String[] parts = tono.getUrlTono().split("/");
				String filename = parts[parts.length - 1];
				String filePath = "";
				try {
					filePath = AppUtil.downloadFile(tono.getUrlTono(), filename, activity);
				} catch (IOException e) {
					return null;
				}
				if (filePath == null) {
					return null;
				}
				// This sets resourceId on the selected Tono itself, not on a copy.
				tono.setResourceId(filePath);

				return tono;
			}


			@Override
			protected void onPostExecute(Tono localTono) {
				if (localTono == null) {
					// A failed download brings the play button back, so the tone can be tried again.
					pbReproductor.setVisibility(View.GONE);
					ivPlay.setVisibility(View.VISIBLE);
					ivPlay.setImageResource(R.drawable.ic_play);
					return;
				}

				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				pbReproductor.setVisibility(View.GONE);
				ivPlay.setVisibility(View.VISIBLE);
				ivPlay.setImageResource(R.drawable.ic_pause);

				// The local file path is parsed as a URI for setDataSource.
				play(localTono.getResourceId());

			}
		};
		mPlayTask = task;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else{
			task.execute();
		}
	}

	/**
	 * Marks the state as playing before preparation, replaces any player, and uses prepareAsync so
	 * onPrepared starts playback later; errors while setting up the player are swallowed.
	 */
	public void play (String resourceId) {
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
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// With the duration as maximum, the seek bar progress maps one to one onto
		// getCurrentPosition in milliseconds.
		duration = mp.getDuration();
		seekBar.setMax(duration);
		seekBar.postDelayed(onEveryTick, 100);
		mp.start();
		// On completion the button returns to play and mPlaying is cleared, so the next press
		// calls start on the same player, which restarts a completed player from the beginning.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer player) {
				ivPlay.setImageResource(R.drawable.ic_play);
				seekBar.setProgress(duration);
				mPlaying = false;
			}
		});
		displayInterstitial();
	}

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
		// The views are null until onCreateView has run.
		if (ivPlay != null) {
			ivPlay.setImageResource(R.drawable.ic_play);
			ivPlay.setVisibility(View.VISIBLE);
			pbReproductor.setVisibility(View.GONE);
		}
		stopMediaPlayer();
	}

	@Override
	public void onResumeFragment() {
		// Before the view exists, list30 is null, so there is nothing to rebuild.
		if (getView() == null) {
			return;
		}

		final ArrayList<Tono> dataModels = TonosDao.getInstance(getActivity()).getNews();
		adapter = new TonosAdapter(getActivity(), mAdapterListener, dataModels);
		// Reapplies the saved data position to the new adapter so the highlighted row survives the
		// rebuild.
		adapter.setDataSelection(mCurrentPosition);
		list30.setAdapter(adapter);

	}





	/**
	 * Runs the sync in the background; any exception counts as a failure. On success the list is
	 * reloaded from the local store, and on failure a toast is shown.
	 */
	private class AsyncTonos extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {

			boolean synkOK = false;
			try {

				synkOK = new SyncUtil(getActivity()).downloadData();

			} catch (Exception e) {
			}

			return synkOK;
		}

		@Override
		protected void onPostExecute(Boolean b) {

			FragmentActivity activity = getActivity();
			if (activity == null) {
				return;
			}

			// The spinner is hidden whether the sync succeeded or failed.
			progresbar.setVisibility(View.GONE);
			if (!b) {
				Toast.makeText(getActivity().getBaseContext(),
						"Error al actualizar tonos", Toast.LENGTH_LONG).show();
			} else {
				final ArrayList<Tono> dataModels = TonosDao.getInstance(getActivity()).getNews();
				adapter = new TonosAdapter(getActivity(), mAdapterListener, dataModels);
				list30.setAdapter(adapter);

			}

		}
	}
}
