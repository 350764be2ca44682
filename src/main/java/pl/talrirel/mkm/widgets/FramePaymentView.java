/*
 * A payment banner view made of a black frame and a red frame, inflated from frame_view when it is
 * constructed. Clicking the black frame opens WebViewActivity with a fixed page and title. The
 * links in the red frame's HTML text are rewritten to open an email composer addressed to each
 * link's URL. The red frame is hidden eight seconds after construction.
 */
package pl.talrirel.mkm.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import pl.talrirel.mkm.R;
import pl.talrirel.mkm.WebViewActivity;

public class FramePaymentView extends FrameLayout implements View.OnClickListener {

    /**
     * Milliseconds the red frame stays visible after init; 8000 ms is eight seconds.
     */
    private static final long TIME_VISIBLE_RED_FRAME = 8000L;
    private FrameLayout redFrame;
    private RelativeLayout blackFrame;
    private TextView tvBlackText, tvRedText;
    public static final String TAG = FramePaymentView.class.getSimpleName();

    public FramePaymentView(Context context) {
        super(context);
        init();
    }

    public FramePaymentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FramePaymentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors end here, so every instance inflates the layout, wires both texts and
     * schedules the red frame to hide.
     */
    private void init() {
        inflate(getContext(), R.layout.frame_view, this);

        redFrame = findViewById(R.id.redFame);
        blackFrame = findViewById(R.id.blackFame);
        tvBlackText = findViewById(R.id.tvBlackText);
        tvRedText = findViewById(R.id.tvRedText);

        initBlackText();
        initRedText();
        startTaskHideRedFrame();
    }

    private void initBlackText() {
        tvBlackText.setText(Html.fromHtml(getContext().getString(R.string.text_for_black_frame)));
        blackFrame.setOnClickListener(this);
    }

    private void initRedText() {
        CharSequence chr = Html.fromHtml(getContext().getString(R.string.text_for_red_frame));

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(chr);
        URLSpan[] urlSpan = spannableStringBuilder.getSpans(0, chr.length(), URLSpan.class);

        // Each link span from the HTML is swapped for a ClickableSpan over the same range, so a
        // tap sends mail instead of following the link.
        for (final URLSpan span : urlSpan) {
            Log.i(TAG, span.getURL());
            makeMailClickable(spannableStringBuilder, span);
        }
        tvRedText.setText(spannableStringBuilder);
        // Without LinkMovementMethod, the TextView would not deliver taps to the ClickableSpans.
        tvRedText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void startTaskHideRedFrame() {
        // The no-argument Handler binds to the looper of the constructing thread. The view must
        // therefore be created on a thread that has a looper, normally the main one.
        Handler handler = new Handler();
        handler.postDelayed(() -> redFrame.setVisibility(View.GONE), TIME_VISIBLE_RED_FRAME);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("URL", "http://masterpass.pl");
        intent.putExtra("NAME", getContext().getString(R.string.navigation_drawer_about_masterpass));
        getContext().startActivity(intent);
    }

    private void makeMailClickable(SpannableStringBuilder htmlSpannable, final URLSpan span) {
        // Start, end and flags are read before the new span is added, so the replacement covers
        // exactly the same characters with the same span behavior.
        int start = htmlSpannable.getSpanStart(span);
        int end = htmlSpannable.getSpanEnd(span);
        int flag = htmlSpannable.getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                sendMail(span.getURL());
            }
        };

        htmlSpannable.setSpan(clickable, start, end, flag);
        // Removing the original URLSpan keeps the TextView from also opening the link.
        htmlSpannable.removeSpan(span);
    }

    private void sendMail(String address) {
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");

            // Lists every activity that can handle a plain-text send, so the loop below can pick
            // one to target directly.
            List<ResolveInfo> resInfos = getContext().getPackageManager().queryIntentActivities(emailIntent, 0);

            // Prefer a Gmail client when one is installed
            ResolveInfo best = null;
            // If several activities match, the last match in the list wins. If none match, the
            // intent stays unresolved and the system picks the handler.
            for (ResolveInfo info : resInfos)
                if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                    best = info;
            if (best != null)
                emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            emailIntent.putExtra(Intent.EXTRA_CC, new String[]{"claims@service.example"});
            getContext().startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            emailIntent.putExtra(Intent.EXTRA_CC, new String[]{"claims@service.example"});
            getContext().startActivity(Intent.createChooser(emailIntent, ""));
        }

    }
}
