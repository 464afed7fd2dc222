/*
 * Launch check run as a test. It starts an ApiStandIn and asks the package manager for the
 * launcher intent. It then builds that activity through to resume under Robolectric and prints its
 * title and every visible text view under the content root. The server is stopped in finally even
 * when the launch fails.
 */
package branomex.smartmobilelink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiStandIn;

/**
 * The start: launches the manifest's launcher activity under Robolectric, with the API stand-in
 * running, and prints what the first screen shows. Run by `mvn -q test -Dtest=Start`; its name
 * keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        ApiStandIn api = ApiStandIn.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> screen =
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
            System.out.println("Started " + screen.getSimpleName() + " (" + activity.getTitle() + ")");
            print(activity.findViewById(android.R.id.content));
        } finally {
            api.stop();
        }
    }

    private static void print(View view) {
        // A hidden view is skipped together with everything under it, since its children cannot
        // show either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit texts are TextViews too, so they print here. An empty one prints its
        // hint in brackets, and a view without an id prints an empty name.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
