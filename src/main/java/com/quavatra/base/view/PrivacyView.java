/*
 * Shows a first-run consent screen: it inflates its layout, adds the app name after the welcome
 * text, turns two fixed character ranges of the privacy text into tappable links that open
 * WebH5Activity, and wires the agree and exit controls. Agreeing stores "success" under the
 * "agreement" preference key and then calls the listener's onAgree. Exiting first opens a
 * non-cancelable notice dialog, and only that dialog's cancel option reaches onDisagree. The
 * listener has to be set through setActionListener before either control is tapped, because both
 * paths call it directly.
 */
package com.quavatra.base.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.R;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.NetworkUtils;
import com.quavatra.base.util.PrefUtils;

public class PrivacyView extends RelativeLayout {

    private TextView welcomeView;
    private TextView privacyText;
    private Button agreeButton;
    private TextView exitText;

    private Context context;
    /**
     * Holds the most recent exit notice, so showExitDialog can dismiss it before building a new
     * one.
     */
    private Dialog noticeDialog;

    /**
     * Receives the user's choice; it stays null until setActionListener is called.
     */
    private PrivacyActionListener actionListener;

    public interface PrivacyActionListener {
        void onAgree();
        void onDisagree();
    }

    /**
     * Inflation must come first, because findViews looks the children up inside the inflated
     * layout and the later setup steps use those references.
     */
    public PrivacyView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_privacy, this, true);

        findViews();
        setupText();
        setupClicks();
    }

    public void setActionListener(PrivacyActionListener listener) {
        actionListener = listener;
    }


    private void findViews() {
        welcomeView = (TextView) findViewById(R.id.tvWelcome);
        privacyText = (TextView) findViewById(R.id.tvPrivacy);
        agreeButton = (Button) findViewById(R.id.btnOk);
        exitText = (TextView) findViewById(R.id.tvExit);
    }

    private void setupText() {
        // append keeps whatever welcome text the layout already holds and adds the app name after
        // it.
        welcomeView.append(getResources().getString(R.string.app_name));

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // A transparent highlight stops the TextView from painting a colored block behind a link
        // while it is pressed.
        privacyText.setHighlightColor(getResources().getColor(android.R.color.transparent));


        // the fixed ranges mark the two document titles inside the privacy1 text
        spannableStringBuilder.append(getResources().getString(R.string.privacy1));
        // Covers characters 37 up to but not including 43 (six characters) of privacy1. If that
        // string is reworded, these offsets and the matching color span must change together, and
        // an end past the text length makes setSpan throw IndexOutOfBoundsException.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                // Both link spans drop the default underline; the link color comes from the
                // ForegroundColorSpan set further down.
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WebH5Activity.class);
                intent.putExtra("title", "隐私政策");
                // With a network AppConfig.PRIVACY_URL opens; offline, the copy bundled in assets is
                // shown instead.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    intent.putExtra("url", AppConfig.PRIVACY_URL);
                } else {
                    intent.putExtra("url", "file:////android_asset/privacy.htm");
                }
                context.startActivity(intent);
            }
        }, 37, 43, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Second link over characters 44 to 51, which leaves character 43 between the two titles
        // outside both spans; like the first link, it chooses the online page or the asset copy
        // depending on the network.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WebH5Activity.class);
                intent.putExtra("title", "用户使用协议");
                if (NetworkUtils.isNetworkAvailable(context)) {
                    intent.putExtra("url", AppConfig.PROTOCOL_URL);
                } else {
                    intent.putExtra("url", "file:////android_asset/protocol.htm");
                }
                context.startActivity(intent);
            }
        }, 44, 52, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The same two ranges are tinted, so the links stand out even without an underline.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9fc2")), 37, 43,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9fc2")), 44, 52,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyText.setText(spannableStringBuilder);
    }

    private void setupClicks() {
        agreeButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                // The preference is written before onAgree runs, so anything the listener does
                // already sees the consent stored.
                PrefUtils.putString("agreement", "success");
                actionListener.onAgree();
            }
        });

        exitText.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                // Exit does not decline directly; the user must confirm the choice in the notice
                // dialog.
                showExitDialog();
            }
        });
    }

    private void showExitDialog() {
        // Dismissing and dropping any earlier dialog keeps only one notice on screen when exit is
        // tapped repeatedly.
        if (null != noticeDialog) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }

        noticeDialog = new Dialog(context, R.style.MyDialog);
        noticeDialog.setContentView(R.layout.view_location_notice_dialog);

        TextView tvNoticeContent = (TextView) noticeDialog.findViewById(R.id.tvNoticeContent);
        TextView tvSettingsOk = (TextView) noticeDialog.findViewById(R.id.tvSettingsOk);
        TextView tvSettingsCancel = (TextView) noticeDialog.findViewById(R.id.tvSettingsCancel);

        // append adds this message after any text the dialog layout already sets.
        tvNoticeContent.append("若您不同意《隐私政策》和《用户使用协议》，将无法使用我们的产品和服务，并将退出应用。");

        tvSettingsCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                noticeDialog.dismiss();
                // This is the only path that reports a refusal, and the dialog is dismissed before
                // the listener runs.
                actionListener.onDisagree();
            }
        });

        tvSettingsOk.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                // The OK option only closes the notice and leaves the consent screen in place.
                noticeDialog.dismiss();
            }
        });

        // Back presses and outside taps cannot close the notice, so the user has to pick one of
        // its two options.
        noticeDialog.setCancelable(false);
        if (!noticeDialog.isShowing()) {
            noticeDialog.show();
        }
    }


}
