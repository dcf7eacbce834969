package io.dcloud;

import android.app.Activity;

/** Stand-in for the uni-app runtime's entry activity (DCloud's SDK, served by no registry). */
public class PandoraEntryActivity extends Activity {
}
