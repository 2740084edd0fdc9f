package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's screens are AppCompat activities, so each can set its own Toolbar as the action bar.
 */
public abstract class ThemedActivity extends AppCompatActivity {
}
