/*
 * Drives a virtual car across a Google Map over a circuit chosen from a local SQLite database,
 * steered by tilting the device. On resume the circuit row is read and its shape points are parsed
 * in the background. The camera then flies out, over to the circuit and down to the starting grid.
 * After that, showNextPoint posts itself every 500 ms through the main-thread handler, moving
 * presentLocation by a distance taken from the car's velocity along a heading that the tilt
 * sensors bend. A tap instead starts a cruise that follows the shape points. A SurfaceView thread
 * redraws a steering-wheel bitmap, and a KML tour file can be recorded alongside and saved when
 * the run ends. The flags isFinish, isPause and isCruise are what stop each posted chain, and
 * preferences are read on resume and written on pause.
 */
package jp.tordenor.mapsgrandprix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Main Activity class.
 *
 */
public class MapsGrandPrixActivity extends FragmentActivity
		implements View.OnClickListener, SensorEventListener, OnMapReadyCallback {
	/**
	 * Camera zoom levels: ZOOM_CIRCUIT frames the whole circuit, and ZOOM_DRIVE is added to the
	 * zoom preference while driving.
	 */
	final int ZOOM_VIEW = 6;
	final int ZOOM_CIRCUIT = 16;
	final int ZOOM_DRIVE = 18;
	/**
	 * Passed to the KML fly-to steps as the viewing height while driving.
	 */
	final int VIEW_HEIGHT = 1;

	private SensorManager mSensorManager;

	GoogleMap map;
	private SQLiteDatabase db;
	/**
	 * Static, so this one car holds velocity and the weights read from preferences for the nested
	 * view and the timer thread too.
	 */
	static CarPerformance car;
	CarSurfaceView carSurfaceView;
	TextView toolbarTitle, txtVelocity;
	ImageButton btnAccel, btnBrake, btnPlay, btnPause;
	Toolbar toolbar;

	private Thread looper;
	double direction;
	/**
	 * distance is set when a tick is scheduled and read when the posted step runs, in metres.
	 */
	int distance, circuitId;
	int sequence, prefZoom;
	int prefTimeLimit;
	/**
	 * -1 while brake is held, 1 while accel is held, 0 otherwise; 0 is what lets the engine brake
	 * act on each tick.
	 */
	int sign = 0;
	double steering, prefPlaySpeed;
	boolean isRepeat = false;
	boolean isLandscape, isDrawRoute, isCruise, isSatellite;
	boolean isTourFile, isEarthInstalled;
	private boolean isPause;
	private boolean isFinish;
	private boolean mIsAccSensor;
	private boolean mIsMagSensor;
	/**
	 * Milliseconds driven in the current run, compared against prefTimeLimit.
	 */
	private long elapsedTime;
	private int packageVer;
	KmlFileUtil kmlFile;
	LatLng presentLocation;
	AlertDialog dialog;
	Thread timer_thread;
	/**
	 * Acquired in onResume and released in onPause, so each acquire is matched by exactly one
	 * release.
	 */
	private PowerManager.WakeLock lock;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate for it to apply to this activity.
		setTheme(R.style.MapTheme);
		super.onCreate(savedInstanceState);

		setView();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.menu_select_grandprix:
						selectGrandPrix();
						break;
					case R.id.menu_select_circuit:
						selectCircuit();
						break;
					case R.id.menu_play_tour:
						showKmlListDialog();
						break;
					case R.id.menu_preference:
						setPreferences();
						break;
					case R.id.menu_about:
						showAboutDialog();
						break;
				}
				return true;
			}
		});
		// The same menu ids are also handled by onOptionsItemSelected.
		toolbar.inflateMenu(R.menu.main);
		toolbar.getBackground().setAlpha(200);

		car = new CarPerformance();

		readPrefs();

		// Stays 1 if the package lookup fails, since getVersionCode returns its argument unchanged
		// on error.
		int ver = 1;
		ver = getVersionCode(ver);

		boolean isCopyDb = false;
		if (CheckManifest.isDebugable(this)) {
			isCopyDb = true;
		}

		// A newer installed version than the one stored makes the bundled database be copied
		// again; a stored 0 on first run always does.
		if (ver > packageVer)
			isCopyDb = true;
		// Stored at once, as onResume reads the preferences again before onPause writes them.
		packageVer = ver;
		writePrefs();

		// isCopyDb is handed to the helper, which opens the database used by getCircuitData until
		// onDestroy closes it.
		DatabaseHelper dbHelper = new DatabaseHelper(this, isCopyDb);
		db = dbHelper.openDatabase();

		// サポートマップを使う場合
		SupportMapFragment mapFragment =
				(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives later through onMapReady, so map can still be null while the first
		// circuit load finishes.
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		// Taps on the map are the way to start the shape-following cruise, through onTapScreen.
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				MapsGrandPrixActivity.this.onTapScreen();
			}
		});
		if (isSatellite) {
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
		//すべてのジェスチャは機能しない
		UiSettings settings = map.getUiSettings();
		// Gestures stay off until the camera reaches the starting grid, so the user can't move the
		// view during the fly-in.
		settings.setAllGesturesEnabled(false);

	}

	/**
	 * Returns the given fallback when the package can't be found, after printing the stack trace.
	 */
	private int getVersionCode(int ver) {
		try {
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ver;
	}
	/**
	 * Addition of a car display and the control button display
	 */
	private FrameLayout setView() {
		// Stacks three layers in one FrameLayout: the map layout at the bottom, the car surface
		// above it, and the control buttons on top.
		FrameLayout frameLayout = new FrameLayout(this);
		LayoutInflater inflater = LayoutInflater.from(this);

		// Google Maps display
		View mapView = inflater.inflate(R.layout.main, null);
		frameLayout.addView(mapView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// Car display
		carSurfaceView = new CarSurfaceView(this);
		frameLayout.addView(carSurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// Hidden until a drive begins; setItemVisibility shows it.
		carSurfaceView.setVisibility(View.INVISIBLE);

		// Control button
		View control = inflater.inflate(R.layout.control, null);
		frameLayout.addView(control, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		setContentView(frameLayout);

		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		toolbarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "Digiface.ttf"));

		txtVelocity = (TextView) findViewById(R.id.txt_velocity);
		txtVelocity.setTypeface(Typeface.createFromAsset(getAssets(), "Digiface.ttf"));

		btnAccel = (ImageButton) findViewById(R.id.btn_accel);
		btnAccel.setOnClickListener(this);
		// A long press starts a thread running timer, which keeps raising velocity until the
		// finger lifts. Returning false leaves the event unconsumed.
		btnAccel.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				sign = 1;
				isRepeat = true;
				timer_thread = new Thread(timer);
				timer_thread.start();
				return false;
			}
		});
		// Lifting the finger clears isRepeat, which ends the timer loop, and resets sign so the
		// engine brake acts again.
		btnAccel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_UP:
						isRepeat = false;
						sign = 0;
						break;
				}
				return false;
			}
		});

		btnBrake = (ImageButton) findViewById(R.id.btn_brake);
		btnBrake.setOnClickListener(this);
		btnBrake.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				sign = -1;
				isRepeat = true;
				timer_thread = new Thread(timer);
				timer_thread.start();
				return false;
			}
		});
		btnBrake.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_UP:
						isRepeat = false;
						sign = 0;
						break;
				}
				return false;
			}
		});

		btnPlay = (ImageButton) findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(this);

		btnPause = (ImageButton) findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(this);

		return null;
	}

	@Override
	public void onClick(View v) {
		// A short tap on accel or brake changes velocity by a single step.
		if (v == btnAccel) {
			car.velocityUp();
			updateVelocity();
		} else if (v == btnBrake) {
			car.velocityDown();
			updateVelocity();
		} else if (v == btnPlay) {
			// Resuming from pause takes the camera's current target and bearing as the new start;
			// elapsedTime is kept, so the time limit counts on from where it stopped.
			UiSettings settings = map.getUiSettings();
			settings.setAllGesturesEnabled(false);
			isPause = false;
			startAnimation(false);
		} else if (v == btnPause) {
			pauseAnimation();
		}
	}

	int count = 0;
	final int MP = -1; // MATCH_PARENT : 画面いっぱい
	/**
	 * Size for 4x4 rotation matrices, which the SensorManager rotation calls accept.
	 */
	private static final int MATRIX_SIZE = 16;

	@Override
	protected void onResume() {
		super.onResume();

		// Settings changed on the preference screen take effect here, before the circuit is
		// reloaded.
		readPrefs();

		powerManagerOn();
		new CheckEarth().execute();

		// A negative id opens the circuit selection screen.
		if (circuitId < 0)
			selectCircuit();

		// Ending any drive or cruise chain left from before; moveCircuitLocation clears it once
		// the new load is ready.
		isFinish = true;
		getCircuitData();
		sensorManagerOn();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isFinish = true;
		// Stops the steering-wheel drawing loop, whose while condition reads this field.
		looper = null;

		writePrefs();

		powerManagerOff();
		sensorManagerOff();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database stays open for the whole activity life, as each resume queries it.
		db.close();
	}

	private void moveCircuitLocation(boolean isContinue) {
		// Re-arms showNextPoint and the tap handler, and drops any cruise in progress.
		isFinish = false;
		isCruise = false;
		setItemVisibility(View.INVISIBLE);
		btnPlay.setVisibility(View.INVISIBLE);

		// A fresh start zooms out to 3 over 2 s, then in to the circuit over 5 s, then down to the
		// grid over 3 s, ten seconds in all before play.
		if (isContinue == false) {
			car.setVelocity(0);

			if (isTourFile)
				kmlCreateFile();

			// Each stage starts from the onFinish of the stage before, so a cancelled animation
			// stops the chain there.
			map.animateCamera(setCameraPosition(presentLocation, 0, 0, 3), 2000,
					new GoogleMap.CancelableCallback() {

						@Override
						public void onCancel() {
						}

						@Override
						public void onFinish() {
							map.animateCamera(setCameraPosition(presentLocation, 0, 0, ZOOM_CIRCUIT), 5000,
									new GoogleMap.CancelableCallback() {

										@Override
										public void onCancel() {

										}

										@Override
										public void onFinish() {
											moveStartingGrid();
										}

									});
						}
					});
		} else {
			// A continue keeps the current camera place and resets elapsedTime inside
			// startAnimation.
			startAnimation(true);
		}
	}

	private void moveStartingGrid() {
		// Tilt 90 with the stored heading gives the driver's view; the default zoom preference of
		// 2 makes the zoom 20.
		map.animateCamera(setCameraPosition(presentLocation, (float) direction, 90, prefZoom + ZOOM_DRIVE), 3000,
				new GoogleMap.CancelableCallback() {

					@Override
					public void onCancel() {

					}

					@Override
					public void onFinish() {
						// The run's clock starts only once the car is on the grid.
						elapsedTime = 0;
						updateVelocity();
						UiSettings settings = map.getUiSettings();
						settings.setAllGesturesEnabled(true);
						btnPlay.setVisibility(View.VISIBLE);
						Toast toast = Toast.makeText(getApplicationContext(),
								getString(R.string.txt_tap_screen_to_start), Toast.LENGTH_LONG);
						toast.show();
					}
				});
	}

	private void startCircuitCruise() {
		btnPlay.setVisibility(View.INVISIBLE);
		setItemVisibility(View.VISIBLE);

		// The cruise starts from wherever the camera is now, which may have been moved by
		// gestures.
		presentLocation = map.getCameraPosition().target;
		direction = map.getCameraPosition().bearing;
		// Begins at the second shape point; the first is reached only when the cruise wraps round.
		sequence = 1;
		isCruise = true;

		showNextCruisePoint();
	}

	private void showNextCruisePoint() {
		// Like showNextPoint, the cruise stops once paused, finished or replaced by another load.
		if (!isCruise || isFinish) return;
		// After the last point the cruise laps the circuit from the first.
		if (sequence >= shapes.size()) sequence = 0;
		final int idx = sequence;

		distance = (int) CalcDistance.getDistance(presentLocation, shapes.get(idx));
		direction = CalcDistance.getDegree(presentLocation, shapes.get(idx));
		// Moves at about 27 m per second, so a 135 m leg takes 135/27*1000 = 5000 ms.
		final int time = (int) (distance / 27.0 * 1000);

		map.animateCamera(setCameraPosition(shapes.get(idx), (float) direction, 90, ZOOM_CIRCUIT), time, null);

		// The location is updated only after the camera animation has had its full time, then the
		// next leg is chained.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				presentLocation = new LatLng(shapes.get(idx).latitude, shapes.get(idx).longitude);
				sequence++;
				showNextCruisePoint();
			}
		}, time);

	}

	private void pauseAnimation() {
		isPause = true;
		isCruise = false;
		// The pending move is dropped, so a play right after this starts the only chain.
		handler.removeCallbacksAndMessages(null);
		toolbar.setVisibility(View.VISIBLE);
		btnPlay.setVisibility(View.VISIBLE);
		btnPause.setVisibility(View.INVISIBLE);
	}

	private void startAnimation(boolean isContinue) {
		btnPlay.setVisibility(View.INVISIBLE);
		btnPause.setVisibility(View.VISIBLE);
		setItemVisibility(View.VISIBLE);

		// The drive starts from the camera's current target and bearing, not from the stored
		// circuit start.
		presentLocation = map.getCameraPosition().target;
		direction = map.getCameraPosition().bearing;

		if (isContinue)
			elapsedTime = 0;

		showNextPoint();

		// Only a fresh start writes the opening fly-to and wait into the tour file.
		if (isContinue == false) {
			if (isTourFile) {
				kmlFile.kmlAddFlyTo(10, presentLocation, direction, VIEW_HEIGHT, 90, false);
				kmlFile.kmlAddWait(3);
				kmlFile.addData();
			}
		}
	}

	private void showNextPoint() {
		if (!isPause && !isFinish) {
			// elapsedTime counts the milliseconds driven in this run; when it reaches the limit,
			// the continue dialog appears.
			if (elapsedTime < prefTimeLimit) {

				// Integer math turns km/h into metres covered in one 500 ms tick. For example,
				// 100 km/h gives 100*1000/3600 = 27, then 27*500/1000 = 13 m.
				distance = car.getVelocity() * 1000 / 3600 * 500 / 1000;
				// The camera moves to the position computed on the tick before, over the same 500
				// ms the tick lasts, so the motion is continuous.
				map.animateCamera(setCameraPosition(presentLocation, (float) direction, 90, prefZoom + ZOOM_DRIVE), 500,
						null);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						// At zero velocity neither position nor heading changes, and the engine
						// brake is skipped, but the clock still advances.
						if (distance != 0) {
							// 数字が大きいとハンドルを切った時にカーブが急になる
							direction += (steering * car.getWeightSteering()) / 4;
							// A steering value of 20 with weight 2 turns the heading by 20*2/4 =
							// 10 degrees on this tick.
							presentLocation = getLatLng(presentLocation, distance, direction);

							if (isTourFile)
								kmlFile.kmlAddFlyTo(0.5 / prefPlaySpeed, presentLocation, direction + steering, VIEW_HEIGHT, 90,
										true);

							// The engine brake acts only when neither pedal is held.
							if (sign == 0) {
								car.engineBrake();
								updateVelocity();
							}
						}
						// With the default limit of 30 s this runs for 60 ticks before the
						// continue dialog.
						elapsedTime += 500;
						showNextPoint();
					}
				}, 500);

			} else {
				// Stops the chain and keeps taps from starting a cruise until the next load or
				// continue.
				isFinish = true;
				showContinueDialog();
			}
		}
	}

	private void showContinueDialog() {
		// Hides the driving controls and shows the toolbar while the choice is open.
		setItemVisibility(View.INVISIBLE);
		dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.txt_wish_continue))
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(getString(R.string.txt_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (isTourFile)
							kmlFile.addData();

						// Continuing adds the recorded data so far and resumes from the current
						// place with a fresh time limit.
						moveCircuitLocation(true);
					}
				})
				.setNegativeButton(getString(R.string.txt_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stopping closes the tour file and copies it off the main thread.
						if (isTourFile) {
							kmlFile.saveFooter();
							AsyncTask<Void, Void, Boolean> task = new CopyFileTask();
							task.execute();
						}

						// The car is left stopped where it is, with gestures on so the map can be
						// looked around.
						map.getUiSettings().setAllGesturesEnabled(true);
						elapsedTime = 0;
						car.setVelocity(0);
						updateVelocity();
					}
				}).create();

		dialog.show();

	}

	private void drawCircuitRoute() {

		if (shapes.size() == 0) {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.txt_no_shape_data),
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		// Removes any route drawn for an earlier circuit before drawing this one.
		map.clear();

		// The polylines are added from a posted runnable on the main thread.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {

				double xLatitude = 0;
				double xLongitude = 0;
				for (int i = 0; i < shapes.size(); i++) {
					// A zero latitude marks that there is no previous point yet, so the first
					// point only seeds the pair; no segment joins the last point back to the
					// first.
					if (xLatitude != 0) {
						map.addPolyline(new PolylineOptions().add(new LatLng(xLatitude, xLongitude), shapes.get(i))
								.width(10).color(Color.RED));
					}
					xLatitude = shapes.get(i).latitude;
					xLongitude = shapes.get(i).longitude;
				}
			}
		});
	}

	private void updateVelocity() {
		// Shows the velocity with a trailing space, followed by the unit string.
		txtVelocity.setText(String.format("%s %s ", car.getVelocity(), getString(R.string.txt_velocity_unit)));
	}

	private void getCircuitData() {
		// A stored id of 0 falls back to the first circuit.
		if (circuitId == 0)
			circuitId = 1;

		// The id is an int, so it is put straight into the query.
		Cursor c = db.rawQuery("select name, view, comment, latitude, longitude, direction from circuit where _id="
				+ circuitId, null);
		boolean isEof = c.moveToFirst();

		if (isEof) {
			toolbarTitle.setText(String.format("%s ", c.getString(0)));
			// Coordinates are stored as integers in millionths of a degree, so 35500000 becomes
			// 35.5.
			presentLocation = new LatLng(c.getInt(3) / 1E6f, c.getInt(4) / 1E6f);
			direction = c.getDouble(5);
			// A view value of -1 or 0 asks whether to switch to satellite view, using the comment
			// column as the title.
			switch (c.getInt(1)) {
				case -1:
				case 0:
					showSatelliteDialog(c.getString(2));
					break;
			}
		}
		c.close();

		// An id with no row, such as the negative one that opens the selection screen, loads nothing.
		if (isEof)
			new GetCircuitShapeData().execute();
	}

	private class GetCircuitShapeData extends AsyncTask<Void, Void, Void> {

		XmlParserUtil util;

		@Override
		protected Void doInBackground(Void... params) {
			// The parser reads the shape for circuitId off the main thread; its results are only
			// used in onPostExecute.
			util = new XmlParserUtil(circuitId);
			return null;
		}

		@Override
		protected void onPostExecute(final Void aVoid) {
			super.onPostExecute(aVoid);
			// Before the map is handed over, this step waits for it.
			if (map == null) {
				((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
						.getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(GoogleMap googleMap) {
								MapsGrandPrixActivity.this.onMapReady(googleMap);
								onPostExecute(aVoid);
							}
						});
				return;
			}
			// The shape list is replaced wholesale from the parser for the current circuitId, here
			// on the main thread, where the route and the cruise read it.
			shapes.clear();
			shapes = util.getCircuitShape();
			if (shapes.size() != 0) {
				presentLocation = util.getStartLatLng();
				direction = util.getStartDirection();
			}
			moveCircuitLocation(false);
			if (isDrawRoute) {
				drawCircuitRoute();
			}
		}
	}

	private class CopyFileTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Returns whether the tour file was copied.
			return kmlFile.copyKmlFile();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The saved message shows only when the file was written.
			if (result) {
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.txt_save_kml_file),
						Toast.LENGTH_SHORT);
				toast.show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds a full camera position so target, bearing, tilt and zoom all change together in one
	 * animation.
	 */
	private CameraUpdate setCameraPosition(LatLng point, float dir, float tilt, float zoom) {
		CameraPosition.Builder camerapos = new CameraPosition.Builder();
		camerapos.target(point);
		camerapos.bearing(dir);
		camerapos.tilt(tilt);
		camerapos.zoom(zoom);
		return CameraUpdateFactory.newCameraPosition(camerapos.build());
	}

	private void sensorManagerOn() {
		// 傾き　センサーを利用する準備
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Every magnetic and accelerometer sensor found is registered with this activity as
		// listener.
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		for (Sensor sensor : sensors) {
			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
				mIsMagSensor = true;
			}
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
				mIsAccSensor = true;
			}
		}
	}

	private void sensorManagerOff() {
		// The flags record whether anything was registered, so unregistering is skipped when
		// nothing was.
		if (mIsMagSensor || mIsAccSensor) {
			mSensorManager.unregisterListener(this);
			mIsMagSensor = false;
			mIsAccSensor = false;
		}
	}

	private void powerManagerOn() {
		// スリープモードにさせないようにwake lockの取得
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen can still turn off.
		lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG");
		lock.acquire();
	}

	private void powerManagerOff() {
		lock.release();
	}

	/**
	 * Changes the map type at once when the map exists, and in any case stores the choice for
	 * onMapReady.
	 */
	private void showSatelliteDialog(String comment) {
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(comment)
				.setMessage("Show satellite view?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						isSatellite = true;
						if (map != null) map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						isSatellite = false;
						if (map != null) map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					}
				})
				.show();
	}

	private void kmlCreateFile() {
		// The tour file is named from the toolbar title with all spaces removed.
		kmlFile = new KmlFileUtil(this, toolbarTitle.getText().toString().replace(" ", ""));
		// Opens the tour with a five second fly-to looking straight down from high above the
		// circuit.
		kmlFile.kmlAddFlyTo(5, presentLocation, 0, 3000, 0, false);
		kmlFile.kmlAddWait(3);
	}

	private void setItemVisibility(int v) {
		if (v == View.VISIBLE) {
			// Showing the driving items hides the toolbar and play button and shows pause.
			toolbar.setVisibility(View.INVISIBLE);
			btnPlay.setVisibility(View.INVISIBLE);
			btnPause.setVisibility(View.VISIBLE);
		} else {
			// Hiding them also ends the steering-wheel drawing thread.
			looper = null;
			toolbar.setVisibility(View.VISIBLE);
			btnPlay.setVisibility(View.VISIBLE);
			btnPause.setVisibility(View.INVISIBLE);
		}
		// The car view, speed text and pedal buttons follow the given visibility.
		carSurfaceView.setVisibility(v);
		txtVelocity.setVisibility(v);

		btnAccel.setVisibility(v);
		btnBrake.setVisibility(v);

	}

	// 地球半径 6378137m による平面近似で移動先の座標を求める
	private static LatLng getLatLng(LatLng orgPoint, double dist, double dir) {
		// Moves north by dist*cos and east by dist*sin, with the east step widened by 1/cos of the
		// latitude as meridians converge. The result goes through float, so precision is that of a
		// float.
		float lat = (float) (orgPoint.latitude
				+ 180 * dist * Math.cos(CalcDistance.deg2rad(dir)) / Math.PI / CalcDistance.RR);
		float lon = (float) (orgPoint.longitude + 180 * dist * Math.sin(CalcDistance.deg2rad(dir)) / Math.PI
				/ CalcDistance.RR / Math.cos(CalcDistance.deg2rad(orgPoint.latitude)));

		return new LatLng(lat, lon);
	}

	private void playEarth(String fnam) {
		// Builds a file URI into the kmlz folder of external storage and hands it to whatever app
		// views it.
		Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/kmlz/" + fnam);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void onTapScreen() {
		// A tap starts the cruise only while a run is active and there are shape points to follow.
		if (!isFinish && shapes.size() != 0) {
			startCircuitCruise();
		}
	}

	/**
	 * Shape points of the current circuit in order, replaced on each load and read by the route,
	 * the cruise and the tap check.
	 */
	ArrayList<LatLng> shapes = new ArrayList<LatLng>();

	/**
	 * Draws the steering wheel on a transparent surface above the map, redrawing it in a loop on
	 * its own thread while looper is set.
	 */
	public class CarSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
		private SurfaceHolder mHolder;

		Bitmap bmpSteering;

		public CarSurfaceView(Context context) {
			super(context);

			getHolder().addCallback(this);
			// A transparent format with the view kept on top lets the map show through everything
			// but the wheel.
			getHolder().setFormat(PixelFormat.TRANSPARENT);
			setZOrderOnTop(true);
			bmpSteering = BitmapFactory.decodeResource(getResources(), R.drawable.steering);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// surfaceCreated makes the thread and this starts it; looper is null once the surface
			// or the activity has stopped it.
			if (looper != null)
				looper.start();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mHolder = holder;
			// One still frame is drawn at once so the wheel shows before the loop starts.
			looper = new Thread(this);
			doDraw(0);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Ends the run loop, which only checks looper.
			looper = null;
		}

		private void doDraw(double angle) {
			// Each frame is cleared to transparent, then the wheel bitmap is drawn rotated.
			Canvas canvas = mHolder.lockCanvas();
			// Once the surface is gone there is no canvas to draw on.
			if (canvas == null)
				return;
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			Matrix matrix = new Matrix();
			double steerRad = 0;
			// The wheel turns only while the car moves, by twice the heading change per tick.
			if (car.getVelocity() > 0) {
				matrix.postRotate((float) angle * 2);
				steerRad = deg2rad(Math.abs(angle * 2));
			}

			Bitmap bmpRotateCar =
					Bitmap.createBitmap(bmpSteering, 0, 0, bmpSteering.getWidth(), bmpSteering.getHeight(), matrix,
							true);

			// At zero angle the wheel sits so its lower third falls below the view: a 300 px tall
			// bitmap in a 1000 px view is drawn from y = 800. Rotation raises it by the sine and
			// cosine terms.
			double y2 = getHeight() - (bmpSteering.getWidth() / 2) * Math.sin(steerRad) // X軸原点からの距離
					- (bmpSteering.getHeight() * 2 / 3) * Math.cos(steerRad); // Y軸原点からの距離
			canvas.drawBitmap(bmpRotateCar, (getWidth() / 2) - (bmpRotateCar.getWidth() / 2), (float) y2, new Paint());
			mHolder.unlockCanvasAndPost(canvas);
		}

		@Override
		public void run() {
			// Redraws as fast as it can with the heading change a tick would apply now.
			while (looper != null)
				doDraw(steering * car.getWeightSteering() / 4);
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/*
	 * CheckEarth: アースインストール済みチェック
	 */
	private class CheckEarth extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Reset on the main thread before the scan, which sets it again if a match is found.
			isEarthInstalled = false;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			PackageManager packageManager = getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> appInfo = packageManager.queryIntentActivities(intent, 0);
			if (appInfo != null) {
				for (ResolveInfo app : appInfo) {
					// Only a launcher entry whose label is exactly "Earth" counts.
					if (((String) app.loadLabel(packageManager)).equals("Earth")) {
						isEarthInstalled = true;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	float[] inR = new float[MATRIX_SIZE];
	float[] outR = new float[MATRIX_SIZE];
	float[] I = new float[MATRIX_SIZE];

	float[] orientationValues = new float[3];
	float[] magneticValues = new float[3];
	float[] accelerometerValues = new float[3];

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Readings marked unreliable leave the last values in place.
		if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE)
			return;

		// センサーの値を取り出し
		switch (event.sensor.getType()) {
			case Sensor.TYPE_MAGNETIC_FIELD:
				// Copies are kept so that later events can't overwrite the stored readings.
				magneticValues = event.values.clone();
				break;
			case Sensor.TYPE_ACCELEROMETER:
				accelerometerValues = event.values.clone();
				break;
		}
		// センサーの値が揃っていれば、端末の傾きに合わせたX,Y,Z軸を取得する
		if (magneticValues != null && accelerometerValues != null) {

			// The accelerometer and magnetic readings give the device rotation, remapped to the Y
			// and Z axes before the angles are taken.
			SensorManager.getRotationMatrix(inR, I, accelerometerValues, magneticValues);
			SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_Y, SensorManager.AXIS_Z, outR);
			SensorManager.getOrientation(outR, orientationValues);

			// The roll angle is used as steering; in portrait 90 degrees is added to it.
			if (isLandscape)
				steering = Math.toDegrees(orientationValues[2]);
			else
				steering = Math.toDegrees(orientationValues[2]) + 90;
		}
	}

	private static double rad2deg(double radian) {
		return radian * (180 / Math.PI);
	}

	public static double deg2rad(double degrees) {
		return degrees * (Math.PI / 180);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Logs each selected item id before handling it the same way as the toolbar.
		Log.v("item", item.getItemId() + "");
		// Toolbar でも Optionsメニュー を取得できるので、同じものを返却する

		switch (item.getItemId()) {
			case R.id.menu_select_grandprix:
				selectGrandPrix();
				break;

			case R.id.menu_select_circuit:
				selectCircuit();
				break;

			case R.id.menu_play_tour:
				showKmlListDialog();
				break;

			case R.id.menu_preference:
				setPreferences();
				break;

			case R.id.menu_about:
				showAboutDialog();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void selectGrandPrix() {
		Intent intent = new Intent(this, SelectGrandPrix.class);
		startActivity(intent);
	}

	private void selectCircuit() {
		Intent intent = new Intent(this, SelectCircuit.class);
		startActivity(intent);
	}

	private void showKmlListDialog() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/kmlz/";
		try {
			File dir = new File(path);
			// A missing folder gives a null array, which ends in the catch below with the same
			// no-file message.
			File[] files = dir.listFiles();

			if (files.length > 0) {
				final ArrayList<String> list = new ArrayList<String>();
				for (File file : files) {
					list.add(file.getName());
				}
				ListView listView = new ListView(this);
				listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
				listView.setScrollingCacheEnabled(false);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> items, View view, int position, long id) {
						// dialog still holds this list dialog when an item is picked, so this
						// closes it before playing the file.
						dialog.dismiss();
						playEarth(list.get(position));
					}
				});

				dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.txt_select_file)).setView(listView)
						.create();
				dialog.show();
			} else {
				Toast toast = Toast.makeText(this, getString(R.string.txt_no_kml_file), Toast.LENGTH_SHORT);
				toast.show();
			}
		} catch (Exception e) {
			Toast toast = Toast.makeText(this, getString(R.string.txt_no_kml_file), Toast.LENGTH_SHORT);
			toast.show();
			e.printStackTrace();
		}

	}

	private void setPreferences() {
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);
	}

	private void showAboutDialog() {
		// Shows the Google Play services open-source license text as the about message.
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(getString(R.string.app_name))
				.setMessage(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this))
				.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.show();
	}

	private void readPrefs() {
		// データの読み出し
		SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_file), MODE_PRIVATE);
		// The stored version and circuit live in a private file; the settings below come from the
		// default preferences.
		packageVer = settings.getInt("ver", 0);
		circuitId = settings.getInt("circuit_id", 1);

		settings = PreferenceManager.getDefaultSharedPreferences(this);

		// The settings are kept as strings and parsed here; a non-numeric value throws
		// NumberFormatException.
		car.setWeightAccel(Integer.parseInt(settings.getString("accel", "2")));
		car.setWeightBrake(Integer.parseInt(settings.getString("brake", "2")));
		car.setWeightSteering(Integer.parseInt(settings.getString("steering", "2")));
		car.setWeightEngineBrake(Integer.parseInt(settings.getString("enginebrake", "0")));
		prefZoom = Integer.parseInt(settings.getString("zoom", "2"));
		isSatellite = settings.getBoolean("satellite", true);
		// Seconds are turned into milliseconds to match elapsedTime.
		prefTimeLimit = Integer.parseInt(settings.getString("timelimit", "30")) * 1000;
		// Tour fly-to steps last 0.5/playspeed seconds, so a speed of 2 gives 0.25 s.
		prefPlaySpeed = Double.parseDouble(settings.getString("playspeed", "1"));
		isDrawRoute = settings.getBoolean("route", false);
		isTourFile = settings.getBoolean("tourfile", true);
		isLandscape = settings.getBoolean("landscape", false);
	}

	private void writePrefs() {
		// データの保存
		SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_file), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Only the circuit id and version are written; the settings are left to the preference
		// screen.
		editor.putInt("circuit_id", circuitId);
		editor.putInt("ver", packageVer);

		// apply writes in the background without blocking the pause.
		editor.apply();
	}

	//繰り返し実行するRunnableを作成
	private Runnable timer = new Runnable() {
		@Override
		public void run() {
			// Runs until the finger is lifted; the pause between steps shrinks with the weight,
			// 300/(2+1) = 100 ms for the default weight of 2.
			while (isRepeat) {
				try {
					if (sign == -1) {
						Thread.sleep(300 / (car.getWeightBrake() + 1));
					} else if (sign == 1) {
						Thread.sleep(300 / (car.getWeightAccel() + 1));
					}
				} catch (InterruptedException e) {
					Log.v("catch", e.toString());
				}
				count++;
				// Velocity and the speed text are changed on the main thread, through the handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (sign == -1)
							car.velocityDown();
						else if (sign == 1)
							car.velocityUp();

						updateVelocity();
					}
				});
			}
		}
	};

	//Handlerを作成し Sub Threadを停止
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Only messages reach handleMessage; runnables posted with post or postDelayed run
			// without passing through it.
			if (timer_thread != null) {
				timer_thread.stop();
				timer_thread = null;
			}
		}
	};

}
