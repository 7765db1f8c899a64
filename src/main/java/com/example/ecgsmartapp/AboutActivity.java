/*
 * Shows the installed version and makes each link view open its web address, or a mail draft, in
 * another app, with a toast when no app can handle it.
 */
package com.example.ecgsmartapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

/** The about screen. All links open externally (browser or mail client). */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        EdgeToEdge.apply(this);

        // Stays empty if the package lookup fails, so the label then reads just "Version ".
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        TextView versionTv = findViewById(R.id.about_version);
        versionTv.setText("Version " + version);

        link(R.id.about_evrim_web,   "https://www.doctor-profile.example");
        link(R.id.about_evrim_photo, "https://www.doctor-profile.example");
        link(R.id.about_site,        "https://www.vendor-site.example");
        link(R.id.about_privacy,     "https://www.vendor-site.example/privacy-policy.html");

        findViewById(R.id.about_mail).setOnClickListener(v -> {
            Intent mail = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:info@vendor-site.example"));
            // Reuses the label text, so the subject carries the same version string shown on
            // screen.
            mail.putExtra(Intent.EXTRA_SUBJECT, "EasyECG " + versionTv.getText());
            open(mail);
        });
    }

    private void link(int viewId, String url) {
        findViewById(viewId).setOnClickListener(v ->
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    private void open(Intent intent) {
        // Any failure to start the target activity, such as no matching app being installed, is
        // caught and reported rather than crashing.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No app found to open this link", Toast.LENGTH_SHORT).show();
        }
    }
}
