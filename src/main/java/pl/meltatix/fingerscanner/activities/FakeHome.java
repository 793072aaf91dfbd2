/*
 * An activity with no behaviour of its own beyond AppCompatActivity's defaults.
 */
package pl.meltatix.fingerscanner.activities;

import android.support.v7.app.AppCompatActivity;

public class FakeHome extends AppCompatActivity {

}
