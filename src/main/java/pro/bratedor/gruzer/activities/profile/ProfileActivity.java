/*
 * Main profile screen: it shows the driver card, wires each menu entry to its screen and manages
 * the work shift. onCreate loads the profile from ProfileUC once. onResume re-reads the workshift
 * menu state each time the screen comes back, so the open and close entries stay in step after
 * StartWorkshiftActivity finishes. Closing a shift runs CloseWorkshiftTask through a task fragment
 * created with CLOSE_WORKSHIFT_CODE. Its result returns through taskFragmentCompleted, and
 * getProgressBarHelper answers for the same code. A hidden crash entry appears after a quick burst
 * of taps on the driver card.
 */
package pro.bratedor.gruzer.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.base.ToolBarActivity;
import pro.bratedor.gruzer.activities.feedback.FeedbackActivity;
import pro.bratedor.gruzer.activities.login.LoginActivity;
import pro.bratedor.gruzer.activities.orders_history.OrdersHistoryActivity;
import pro.bratedor.gruzer.activities.profile.org_info.OrganizationInfoActivity;
import pro.bratedor.gruzer.activities.profile.stats.StatisticsActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.services.workshift.WorkshiftService;
import pro.bratedor.gruzer.tools.LogoutHelper;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.profile.ProfileUC;

import ru.ixtalia.tools.queue.LimitedSizeQueue;
import ru.ixtalia.uitools.alert.AlertHelper;
import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.progress.ProgressBarHelper;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragment;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragmentFactory;
import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.toast.ToastHelper;

public class ProfileActivity extends ToolBarActivity implements ProgressTaskFragmentCallback<View,Object> {

	/**
	 * Request code matched in both callback switches below; any other code makes them throw.
	 */
	private static final int CLOSE_WORKSHIFT_CODE = 1003;

	private ProgressBarHelper<View> progressBarHelper;
	private CloseWorkshiftTask closeWorkshiftTask;
	private View menuOpenWorkshift;
	private View menuCloseWorkshift;
	private View menuOrganization;
	private View menuCrash;
	private DriverProfileView driverProfileView;

	public static void startActivity(Context src) {
		Intent i = new Intent(src, ProfileActivity.class);
		src.startActivity(i);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.profile_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressBarHelper = new ProgressBarHelper<>(
				findViewById(R.id.progress_frame),
				null,
				null);

		findViewById(R.id.menu_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuLogoutClick();
			}
		});
		findViewById(R.id.menu_orders_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuOrdersHistoryClick();
			}
		});
		findViewById(R.id.menu_statistics).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuStatisticsClick();
			}
		});
		findViewById(R.id.menu_handbook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuHandbookClick();
			}
		});
		findViewById(R.id.menu_tariffs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuTariffsClick();
			}
		});
		findViewById(R.id.menu_rules).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuRulesClick();
			}
		});
		findViewById(R.id.menu_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuFeedbackClick();
			}
		});

		menuCrash = findViewById(R.id.menu_crash);
		menuCrash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuCrashClick();
			}
		});
		menuOrganization = findViewById(R.id.menu_organization);
		menuOrganization.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onMenuOrganizationClick();
			}
		});

		menuOpenWorkshift = findViewById(R.id.menu_open_workshift);
		menuCloseWorkshift = findViewById(R.id.menu_close_workshift);
		driverProfileView = (DriverProfileView) findViewById(R.id.driver_profile_view);
		// The listener field is set by its initializer when the activity is constructed, so it is
		// already non-null here.
		driverProfileView.setOnClickListener(driverProfileClickListener);

		// Created in onCreate, before any click listener can call execute on it.
		closeWorkshiftTask = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(
				this, CloseWorkshiftTask.class, CLOSE_WORKSHIFT_CODE);

		menuOpenWorkshift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuOpenWorkshiftClick();
			}
		});
		menuCloseWorkshift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuCloseWorkshiftClick();
			}
		});

		try {
			ProfileUC.DriverProfileResult driverProfile = GApp.cnt().getProfileUC().getDriverProfile();
			driverProfileView.setProfile(driverProfile);
			menuOrganization.setVisibility(
					(driverProfile.getDriverProfile().getOrganization() != null) ? View.VISIBLE : View.GONE);
		} catch (UCException e) {
			// If loading fails, the card is made INVISIBLE, which keeps its layout space, and the
			// organization entry is hidden before the error is reported.
			driverProfileView.setVisibility(View.INVISIBLE);
			menuOrganization.setVisibility(View.GONE);
			ErrorHelper.handleCommonException(this, e);
		}
	}

	// Five taps on the profile within a second reveal the test crash menu
	private View.OnClickListener driverProfileClickListener = new View.OnClickListener() {

		// Holds tap times in milliseconds; the queue is created with limit 5, which matches the
		// size check below.
		private LimitedSizeQueue<Long> taps = new LimitedSizeQueue<>(5);

		@Override
		public void onClick(View v) {
			// Once the crash entry is visible, further taps are ignored and no more timestamps are
			// stored.
			if (menuCrash.getVisibility() != View.VISIBLE) {
				long now = System.currentTimeMillis();
				taps.addToEnd(now);
				if (taps.size() == 5) {
					// The first held tap must be less than 1000 ms before now. For example, a
					// first tap at 10000 and a fifth at 10800 gives 11000 > 10800 and reveals the
					// entry, while a fifth at 11000 does not.
					if (taps.getFirst() + 1000 > now) {
						menuCrash.setVisibility(View.VISIBLE);
						ToastHelper.show(ProfileActivity.this, "Destroy this all!");
					}
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshed here rather than in onCreate, so returning from StartWorkshiftActivity shows
		// the current menu.
		updateWorkshiftMenusState();
	}

	/**
	 * Any state other than OPEN_MENU_ACTIVE shows the close entry, so exactly one of the two
	 * entries is visible.
	 */
	private void updateWorkshiftMenusState() {
		ProfileUC.WorkshiftMenuState state = GApp.cnt().getProfileUC().getWorkshiftMenuState();

		if (state == ProfileUC.WorkshiftMenuState.OPEN_MENU_ACTIVE) {
			menuOpenWorkshift.setVisibility(View.VISIBLE);
			menuCloseWorkshift.setVisibility(View.GONE);
		} else {
			menuOpenWorkshift.setVisibility(View.GONE);
			menuCloseWorkshift.setVisibility(View.VISIBLE);
		}
	}

	private void onMenuOpenWorkshiftClick() {
		// The hardware check comes first, so a device without a GPS provider gets its own message
		// rather than the one asking to enable GPS.
		if (!isGpsAvailable()) {
			AlertHelper.alert(this, R.string.profile_no_gps_available_error);
		} else if (!isGpsEnabled()) {
			AlertHelper.alert(this, R.string.profile_no_gps_enabled_error);
		} else {
			StartWorkshiftActivity.startActivity(this);
		}
	}

	private boolean isGpsAvailable() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// True when the device lists a GPS provider at all, whether or not it is switched on.
		return lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
	}

	private boolean isGpsEnabled() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// True only when the GPS provider is currently enabled.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void onMenuCloseWorkshiftClick() {
		AlertHelper.yesNoAlert(this, R.string.profile_close_workshift_confirmation,
				new AlertHelper.YesNoDefaultCallback() {
					@Override
					public void yesClicked() {
						// Runs only after the user confirms; progress and the result go through
						// the task fragment callbacks.
						closeWorkshiftTask.execute();
					}
				});
	}

	private void onMenuLogoutClick() {
		AlertHelper.yesNoAlert(this, R.string.profile_are_you_sure_to_logout,
				new AlertHelper.YesNoDefaultCallback() {
					@Override
					public void yesClicked() {
						try {
							// LoginActivity is started only if logout does not throw. On
							// UCException the error is logged and shown, and the user stays here.
							LogoutHelper.logout();
							LoginActivity.startActivity(ProfileActivity.this);
						} catch (UCException e) {
							ErrorHelper.logAndAlert(ProfileActivity.this, e);
						}
					}
				});
	}

	@Override
	public void taskFragmentCompleted(int requestCode, Object result) {
		switch (requestCode) {
			case CLOSE_WORKSHIFT_CODE: {
				// CloseWorkshiftTask returns null on success or the caught UCException, so the
				// cast holds for both. The screen finishes only when handleCommonException returns
				// false.
				Exception e = (Exception) result;
				if (!ErrorHelper.handleCommonException(this, e, null)) {
					finish();
				}
				break;
			}
			default:
				throw new RuntimeException("WTF?");
		}
	}

	@Override
	public ProgressBarHelper<View> getProgressBarHelper(int requestCode) {
		switch (requestCode) {
			case CLOSE_WORKSHIFT_CODE:
				return progressBarHelper;
			default:
				throw new RuntimeException("WTF?");
		}
	}

	private void onMenuOrdersHistoryClick() {
		OrdersHistoryActivity.startActivity(this);
	}

	private void onMenuStatisticsClick() {
		StatisticsActivity.startActivity(this);
	}

	private void onMenuHandbookClick() {
		HandbookActivity.startActivity(this);
	}

	private void onMenuTariffsClick() {
		TariffsActivity.startActivity(this);
	}

	private void onMenuRulesClick() {
		RulesActivity.startActivity(this);
	}

	private void onMenuOrganizationClick() {
		OrganizationInfoActivity.startActivity(this);
	}

	private void onMenuFeedbackClick() {
		FeedbackActivity.startActivity(this);
	}

	/**
	 * Asks for confirmation, then throws a RuntimeException on purpose from the dialog callback to
	 * test crash handling.
	 */
	private void onMenuCrashClick() {
		AlertHelper.yesNoAlert(ProfileActivity.this, "Вы уверены? У вас может что-нибудь сломаться",
				new AlertHelper.YesNoDefaultCallback() {
			@Override
			public void yesClicked() {
				throw new RuntimeException("Test crash");
			}
		});
	}

	public static class CloseWorkshiftTask extends IndeterminateProgressTaskFragment<ProfileActivity, Void, Void, Object> {

		@Override
		protected Object doInBackground(ICanPublishProgress iCanPublishProgress, Void[] aVoid) {
			try {
				// The service is stopped before the shift is closed. If closeWorkshift throws, the
				// service has already been stopped, and the exception is returned as the result
				// instead of being thrown.
				WorkshiftService.stopService();
				GApp.cnt().getProfileUC().closeWorkshift();
			} catch (UCException e) {
				return e;
			}
			return null;
		}
	}
}
