package app.navigation;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import app.base.BaseActivity;

/**
 * Hosts child activities as a stack of views and slides between them.
 */
public abstract class StackActivityGroup extends ActivityGroup {
	protected LocalActivityManager activityManager;
	public ViewAnimator viewSwitcher;
	public Map<String, Intent> activityIntents;
	/**
	 * Ids in push order. The top id is the shown child, and each id's view sits in viewSwitcher at
	 * the same index as the id in this stack.
	 */
	public Stack<String> tabStack;
	/**
	 * Only ever increments, so numbered ids never repeat within this group.
	 */
	private int idCounter;
	private int animationDuration;
	public String currentClassName;
	public boolean animated;

	/**
	 * Set on the slide-out animation of a pop, so the popped activity's view stays in the animator
	 * while it slides and is destroyed only afterwards.
	 */
	class RemoveAfterAnimation implements Animation.AnimationListener {

		String activityId;

		RemoveAfterAnimation(String activityId) {
			this.activityId = activityId;
		}

		@Override
		public void onAnimationEnd(Animation animation) {

			if (activityId == null || "".equals(activityId)) {
				return;
			}

			// An id already removed from the map makes a repeated end callback do nothing.
			if (activityIntents == null || activityIntents.get(activityId) == null) {
				return;
			}

			String className = activityIntents.get(activityId).getComponent()
					.getClassName();

			currentClassName = activityIntents.get(tabStack.lastElement()).getComponent()
					.getClassName();

			// The popped activity is destroyed only after its slide-out animation ended
			activityIntents.remove(activityId);
			View v = activityManager.destroyActivity(activityId, true)
					.getDecorView();
			viewSwitcher.removeView(v);

			// Restarts the new top so it receives an intent again once the popped view is gone.
			showActivity(tabStack.lastElement());

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}

	/**
	 * Create the horizontal slide animation for a forward or backward step.
	 * 
	 * @param intent
	 * @param foward
	 * @param in
	 * @return
	 */
	private Animation createTransition(Intent intent, boolean foward,
			boolean in) {

		Animation animation = null;

		// RELATIVE_TO_SELF values are fractions of the view's own width. Forward slides the new
		// view in from the right (1 to 0) and the old one out to the left (0 to -1); backward
		// mirrors this. Y never moves.
		if (foward) {
			if (in) {
				animation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 1,
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, 0);

			} else {

				animation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, -1,
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, 0);

			}
		} else {
			if (in) {
				animation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, -1,
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, 0);
			} else {
				animation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 1,
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, 0);
			}
		}

		animation.setDuration(animationDuration);

		return animation;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Removes the top activity from the stack, sliding it out when animated
	 * is true and removing it at once otherwise.
	 * 
	 * @param intent
	 * @param animated
	 */
	public void popActivity(Intent intent, boolean animated) {

		try {

			// The root entry is never popped; with one entry or none nothing happens.
			if (tabStack.size() > 1) {
				// Simply pop the tabstack and remove last child
				String removedId = tabStack.pop();
				Intent destroyIntent = activityIntents.get(removedId);

				this.animated = animated;
				if (animated) {
					viewSwitcher.setInAnimation(createTransition(destroyIntent,
							false, true));
					Animation anim = createTransition(destroyIntent, false,
							false);
					anim.setAnimationListener(new RemoveAfterAnimation(
							removedId));
					viewSwitcher.setOutAnimation(anim);
					// After the pop, size - 1 is the index of the entry below. The popped view is
					// still the child at index size and is removed later by RemoveAfterAnimation.
					viewSwitcher.setDisplayedChild(tabStack.size() - 1);
					viewSwitcher.invalidate();

				} else {
					activityIntents.remove(removedId);
					View v;
					// Without animation the "BrowserActivity" entry is not destroyed, only its
					// view is detached, so pushActivity can find and reuse it.
					if (!removedId.equals("BrowserActivity")) {
						v = activityManager.destroyActivity(removedId, true)
								.getDecorView();
					} else {
						v = activityManager.getActivity(removedId).getWindow()
								.getDecorView();
					}
					// Cleared so the removal and switch don't play transitions left from earlier
					// calls.
					viewSwitcher.setInAnimation(null);
					viewSwitcher.setOutAnimation(null);
					viewSwitcher.removeView(v);
					showActivity(tabStack.lastElement());
					currentClassName = activityIntents.get(tabStack.lastElement())
							.getComponent().getClassName();
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Closes the top activity together with the one that opened it (a choice list and its edit
	 * screen), sliding back to the activity below them.
	 */
	public void close() {
		popActivity(null, false);
		popActivity(null, true);
	}

	/**
	 * Removes every activity above the root one and shows the root again.
	 */
	public void popToRoot() {
		// Pop all stacks except the last one which is needed
		try {
			// Size is read once because pop shrinks the stack. Popping size - 1 entries leaves
			// only the root, and an empty stack runs no iterations.
			int popStack = tabStack.size();
			for (int i = 0; i < popStack - 1; i++) {
				String childId = tabStack.pop();
				activityIntents.remove(childId);

				View v = activityManager.destroyActivity(childId, true)
						.getDecorView();

				viewSwitcher.removeView(v);
			}
			if (tabStack.size() > 0)
				showActivity(tabStack.lastElement());

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * Brings the activity with the given id to the front again.
	 * @param id
	 */
	void showActivity(String id) {
		if (id == null || "".equals(id)) {
			return;
		}

		// The id must have an entry in activityIntents; only ClassNotFoundException is caught
		// here.
		String className = activityIntents.get(id).getComponent()
				.getClassName();
		try {
			Intent fallback = new Intent(this, Class.forName(className));
			// The new intent carries only the class, not the stored extras. With SINGLE_TOP,
			// LocalActivityManager gives the intent to the activity already running under this id
			// instead of recreating it.
			fallback.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Window w = activityManager.startActivity(id, fallback);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts the activity inside this group and pushes it onto the stack. The
	 * browser activity is reused when it is still alive.
	 * 
	 * @param activityName
	 * @param intent
	 * @param animated
	 */
	public void pushActivity(String activityName, Intent intent, boolean animated) {

		// "BrowserActivity" keeps one fixed id so a live instance can be found again. Other names
		// get the counter appended, e.g. "Detail" becomes "Detail3".
		if(activityName.equals("BrowserActivity"))
		{
			activityName = "BrowserActivity";
		}
		else
		{
		activityName += idCounter++;
		}

		// Push to our tabstack and add to map of intents
		tabStack.push(activityName);
		activityIntents.put(activityName, intent);
		currentClassName = intent.getComponent().getClassName();
		Activity activity = null;
		View v = null;
		boolean existingActivity = false;
		if(activityName.equals("BrowserActivity"))
		{
			// First get the activity so if its still there then getDecorView else start the new activity
			activity = activityManager.getActivity(activityName);
			if(activity!=null)
			{
				v=activity.getWindow().getDecorView();
				existingActivity = true;
			}
		}

		if(v==null)
		{
			// Set up a window for activity as the root view for this container
			// Start it
			Window w = activityManager.startActivity(activityName, intent);
			// Receive the view
			v = w.getDecorView();
		}
		// Make the view clickable and focusable
		v.setClickable(true);
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		v.requestFocus();

		this.animated = animated;
		// check animate, if we animate
		if (animated) {
			int size = tabStack.size();
			
			// The id was already pushed, so size is at least 1 and both animations are always set
			// here.
			viewSwitcher.setInAnimation((size > 0) ? createTransition(intent, true, true) : null);
			viewSwitcher.setOutAnimation((size > 0) ? createTransition(intent, true, false) : null);
			// Appended last so its index equals the stack position size - 1.
			viewSwitcher.addView(v);
			viewSwitcher.setDisplayedChild(tabStack.size() - 1);

		} else {
			// if no animate, set to null and add view
			viewSwitcher.setInAnimation(null);
			viewSwitcher.setOutAnimation(null);
			viewSwitcher.addView(v);
			viewSwitcher.setDisplayedChild(tabStack.size() - 1);

			// A reused activity is shown again, so tell the app about it
			if(existingActivity)
			{
				sendBroadcast(new Intent("com.security.videovault.activity.background.color.changed").setPackage("com.security.videovault"));
			}
		}

	}

	/**
	 * Does nothing here; subclasses may override it.
	 * 
	 * @param id
	 * @param intent
	 * @param animated
	 */
	public void onNavigationChanged(int id, Intent intent, boolean animated) {

	}

	/**
	 * Forwards the result to the activity that is currently shown.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The current child must be a BaseActivity; any other type throws ClassCastException.
		BaseActivity current = (BaseActivity) activityManager.getCurrentActivity();
		if (current != null)
			current.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabStack = new Stack<String>();
		activityIntents = new HashMap<String, Intent>();

		viewSwitcher = new ViewAnimator(this);
		setContentView(viewSwitcher);

		activityManager = getLocalActivityManager();
		// Slide duration in milliseconds, read by createTransition.
		animationDuration = 150;
	}

	/**
	 * We change the funcionality of back press in this method.
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isrunning = true;
		// Back is always consumed. Above the root it pops; at the root it broadcasts the exit
		// request instead of finishing this group.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tabStack.size() > 1) {
				popActivity(null, true);
			} else {
				sendBroadcast(new Intent("com.security.videovault.app.exit").setPackage("com.security.videovault"));
			}
		} else {
			isrunning = super.onKeyDown(keyCode, event);
		}
		return isrunning;
	}

	/**
	 * Starts the activity inside this group and pushes it onto the stack.
	 * 
	 * @param intent
	 */
	@Override
	public void startActivity(Intent intent) {
		// Create a unique id for the activity
		String id = "id" + idCounter++;
		try {


			// Push to our tabstack and add to map of intents
			tabStack.push(id);
			activityIntents.put(id, intent);

			// Set up a window for activity as the root view for this container
			// Start it
			Window w = activityManager.startActivity(id, intent);

			// Receive the view
			View v = w.getDecorView();

			int size = tabStack.size();
			// The first child (size 1) appears without animation; later ones slide in.
			viewSwitcher.setInAnimation((size > 1) ? createTransition(intent,
					true, true) : null);
			viewSwitcher.setOutAnimation((size > 1) ? createTransition(intent,
					true, false) : null);
			viewSwitcher.addView(v);
			viewSwitcher.setDisplayedChild(tabStack.size() - 1);

		} catch (Exception ex) {
			ex.printStackTrace();
			tabStack.remove(id);
			activityIntents.remove(id);
		}

	}

}
