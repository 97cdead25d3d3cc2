/*
 * Shows a full-screen splash image, then either asks the user to accept the service terms or moves
 * straight on to the main or login screen. onCreate chooses the path. showTermDialog loads the
 * terms text off the main thread and hands it to doShowDialog on the main thread. A 2-second
 * fallback races the dialog through the shared hasShownTerm flag. Notification handlers are
 * registered in onCreate and cleared on login success or in onDestroy.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.presenter.SessionPresenter;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.config.PackageConfig;
import im.xinda.youdu.ui.dialog.DialogButtonClick;
import im.xinda.youdu.ui.dialog.HintTextDialog;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

public class LaunchActivity extends Activity {

	public static final String FINISH_COMMAND = "FINISH_COMMAND";
	/**
	 * Set by whichever comes first, the dialog being shown or the 2-second fallback; the other
	 * then does nothing.
	 */
	boolean hasShownTerm = false;
	private final Handler handler=new Handler();
	private final Context context=this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationCenter.scanHandlers(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getWindow().setStatusBarColor(Color.WHITE);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setContentView(R.layout.activity_app_show);

		ImageView imageView=findViewById(R.id.imageView);
		// Float division of height by width picks the tall artwork above 1.86, e.g. 2340/1080 ≈
		// 2.17 gives the tall image while 1920/1080 ≈ 1.78 gives the regular one.
		imageView.setImageResource((float)Utils.getDeviceHeight(this)/Utils.getDeviceWidth(this)> 1.86?R.drawable.a20_001_xxhs:R.drawable.a20_001);

		//如果是定制版本，直接进入主页面
		if(!Utils.isCustomType(context)&&
				!PackageConfig.INSTANCE.isHideTerms() &&
				!YDApiClient.INSTANCE.getModelManager().getCollectionModel().haShownTerm()) {
			// Reached only for non-custom builds whose config shows terms and whose stored flag
			// says the terms were never accepted.
			showTermDialog();
		}
		else
		{
			redirect();
		}
	}

	private void showTermDialog() {
		TaskManager.getGlobalExecutor().post(new Task() {
			@Override
			protected void run() throws Exception {
				if(!hasShownTerm) { //2秒之后还没有展示条款，就跳到首页
					// If the dialog has not appeared within 2000 ms, redirect anyway, so slow or
					// failed text loading never leaves the splash stuck.
					TaskManager.getMainExecutor().postDelayed(new Task() {
						@Override
						protected void run() throws Exception {
							if (!hasShownTerm) {
								hasShownTerm = true;
								redirect();
							}
						}
					},2000);
				}
				String termText=
						YDApiClient.INSTANCE.getModelManager().getCollectionModel().getPrivacyText();
				// replaceAll treats its first argument as a regex; here it swaps a fixed word for
				// the app_name string.
				final String shownText = termText.replaceAll("有度",getString(R.string.app_name));

				TaskManager.getMainExecutor().post(new Task() {
					@Override
					protected void run() throws Exception {
						doShowDialog(shownText);
					}
				});
			}
		});
	}

	private void doShowDialog(String termText) {
		// With empty text no dialog appears and the pending fallback performs the redirect
		// instead.
		if(!hasShownTerm&&!StringUtils.isEmptyOrNull(termText)) {
				HintTextDialog termDialog = new HintTextDialog(context);
				termDialog.setTitle(R.string.service_term_privacy_policy);
				termDialog.setFirstButton(getString(R.string.agree));
				termDialog.setSecondButton(getString(R.string.refuse));
				termDialog.setContent(termText).setContentTextSize(15);
				termDialog.setCanceledOnTouchOutside(false);
				termDialog.setDialogButtonClick(new DialogButtonClick() {
					@Override
					public void onClick(String btnName) {
						// The first button is "agree": acceptance is stored so later launches skip
						// the dialog; the other button closes this screen.
						if (btnName.equals(termDialog.getFirstButtonName())) {
							YDApiClient.INSTANCE.getModelManager().getCollectionModel().setHaShownTerm();
							redirect();
						} else {
							finish();
						}

					}
				}).show();
			// Set after show() so the pending fallback sees it and does not redirect out from
			// under the open dialog.
			hasShownTerm=true;
		}
	}

	private void redirect()
	{
	  if(YDLoginModel.isAuthed()) {
		  SessionPresenter.setIsLoadSession(false);
		  YDApiClient.INSTANCE.getModelManager();
		  TaskManager.getGlobalExecutor().post(new Task() {
			@Override
			public void run() {
			  int checkNum = 0;
			  int timeOut = 10;
			  // Polls at most 10 times, 100 ms apart, for the databases to exist, waiting about
			  // one second at most.
			  while (checkNum < timeOut && !YDApiClient.INSTANCE.getModelManager().dbsIsCreated()) {
				checkNum++;
				try {
				  Thread.sleep(100);
				} catch (Exception e) {
				}
			  }
			  //剩下的时间比例
			  long timeResidual = Math.max(0, (int) ((1000 - checkNum * 100) * 0.1));
			  // The remaining delay is a tenth of the unused wait: checkNum 3 gives (1000 − 300) ×
			  // 0.1 = 70 ms, and checkNum 10 gives 0.
			  handler.postDelayed(
					  () -> {
					  	// Fullscreen is cleared before leaving so the next screen is not laid out
					  	// under a hidden status bar.
					  	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						ActivityDispatcher.gotoMain(context, getIntent());
					  }, timeResidual);
			}
		  });
		}else{
		  handler.postDelayed(()-> {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					ActivityDispatcher.gotoReactLogin(context);
						}, 800);
		}
	}

	@NotificationHandler(name = FINISH_COMMAND)
	private void onNextActivityPrepare() {
		// Another screen posts this once it is ready; the splash closes 500 ms later.
		handler.postDelayed(() -> finish(), 500);
	}

	@NotificationHandler(name="kLoginSuccNotification")
	private void onLoginSucc(Long newUserGid) {
		// After login all handlers are dropped, so a later FINISH_COMMAND no longer reaches this
		// activity.
		NotificationCenter.clearHandlers(this);
	}

	@NotificationHandler(name="kLoginFailNotification")
	private void onLoginFail(int errCode,String errMsg) {
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.clearHandlers(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
