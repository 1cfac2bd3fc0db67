/*
 * Lets the user back up the database and restore it, each from a button that shows a toast with
 * the outcome. A restore replaces the database only when the backup file exists and passes
 * DBHelper.checkDbIsValid; on a copy error it also reports restore_invalid.
 */
package com.belrorio.texttemplates;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.texttemplates.util.BackupHelper;
import com.belrorio.texttemplates.util.Globals;

/**
 * Backs up the database and restores it; a restore makes the groups list reload on return.
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Toolbar tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.bBackup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The file copy runs on the click itself, so the toast appears only after the copy
				// has finished.
				Globals.showToastMessage(getString(BackupHelper.backup(SettingsActivity.this)
						? R.string.backup_done : R.string.backup_failed), SettingsActivity.this);
			}
		});
		findViewById(R.id.bRestore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a successful restore sets BackupHelper.dataChanged.
				Globals.showToastMessage(getString(BackupHelper.restore(SettingsActivity.this)
						? R.string.restore_done : R.string.restore_invalid), SettingsActivity.this);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return false;
	}
}
