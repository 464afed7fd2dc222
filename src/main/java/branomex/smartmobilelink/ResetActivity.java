package branomex.smartmobilelink;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen that the app opens; its own features are not part of this code.
 */
public class ResetActivity extends AppCompatActivity {
}
