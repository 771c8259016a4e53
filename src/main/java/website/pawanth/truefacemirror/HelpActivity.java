/*
 * Shows the help layout with its toolbar installed as the action bar, and on continue finishes
 * itself so the screen that started it comes back.
 */
package website.pawanth.truefacemirror;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

    }

    public void on_continue_clicked(View view) {

        finish();
    }
}
