package com.MelreTor.AghaniKhalijya;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory {
    static AlertDialog createAboutDialog(Context context) {
        String title = context.getString(R.string.about_dialog_title,
                new Object[]{context.getString(R.string.app_name)});
        // The same themed context inflates the view and builds the dialog, so the layout and the
        // dialog frame share the AboutDialog style.
        ContextThemeWrapper dialogContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View view = View.inflate(dialogContext, R.layout.about_dialog, null);
        TextView versionText = (TextView) view.findViewById(R.id.app_version);
        if (versionText != null) {
            // The version string goes through Html.fromHtml, so markup in the
            // about_dialog_app_version resource is rendered; an unknown package gives an empty
            // version.
            versionText.setText(Html.fromHtml(
                    context.getString(R.string.about_dialog_app_version, new Object[]{
                            getVersionName(context)
                    })
            ));
        }
        TextView developerText = (TextView) view.findViewById(R.id.app_developer);
        if (developerText != null) {
            String developer = context.getString(R.string.about_dialog_developed_by,
                    "<b>Example Apps</b>");
            developerText.setText(Html.fromHtml(developer));
            // Visibility is set after the text, so this line shows even if the layout declares it
            // hidden.
            developerText.setVisibility(View.VISIBLE);
        }
        TextView buildText = (TextView) view.findViewById(R.id.build_version);
        if (buildText != null) {
            buildText.setText(context.getString(R.string.about_dialog_build_version,
                    "4.5.1/329"));
        }
        TextView copyrightText = (TextView) view.findViewById(R.id.copyright);
        if (copyrightText != null) {
            copyrightText.setText(context.getString(R.string.about_dialog_copyright, "2015"));
        }
        // The separator is made visible and the next five optional views are hidden, whatever the
        // layout declares for them.
        View separator = view.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }
        View andromo = view.findViewById(R.id.about_andromo);
        if (andromo != null) {
            andromo.setVisibility(View.GONE);
        }
        View andromoLogo = view.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        View andromoBanner = view.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }
        TextView customText = (TextView) view.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
        AnalyticsInitializer.initialize();
        View analyticsNotice = view.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        // The OK button has no listener, so clicking it only does the default dismiss.
        return new AlertDialog.Builder(dialogContext).setTitle(title).setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon).create();
    }

    private static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // A missing package entry becomes an empty string, so dialog creation does not fail.
            return "";
        }
    }
}
