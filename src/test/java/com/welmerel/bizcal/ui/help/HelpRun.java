package com.welmerel.bizcal.ui.help;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.device.DeviceLauncher;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.help.HelpDeskStandIn;
import standin.help.ShadowWebViewEngine;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start for the device launcher: the help desk stand-in holds two topics with articles;
 * MainActivity's menu item Help opens the start page, "Getting started" lists its articles, "Week
 * view" opens, and a tap on its picture shows it large; back on the start page a search for "reminder" lists its hits. Prints each screen.
 */
public class HelpRun implements Runnable {

    @Override
    public void run() {
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            HelpDeskStandIn desk = fill(HelpDeskStandIn.start(main));
            installWebView();

            shadowOf(main).clickMenuItem(R.id.nav_help);
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
            DeviceLauncher.show(help, "HelpStart");

            help.findViewById(R.id.help_knowledge_base_one).performClick();
            LinearLayout articles = awaitShown(help, R.id.help_articles_container);
            DeviceLauncher.show(help, "HelpTopic");

            articles.getChildAt(0).performClick();
            WebView article = awaitShown(help, R.id.help_public_article_web_view);
            DeviceLauncher.show(help, "HelpArticle");
            System.out.println("article page: " + ShadowWebViewEngine.getPageText(article));

            // A tap on the article's picture (the run plays the engine's hit test) opens it large.
            shadowOf(article).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, desk.url() + "/images/week.png"));
            article.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            article.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
            DialogActivity image = Robolectric.buildActivity(DialogActivity.class, shadowOf(help).getNextStartedActivityForResult().intent).setup().visible().get();
            ImageView picture = (ImageView) ((ViewGroup) image.findViewById(R.id.dialog_content)).getChildAt(0);
            for (int i = 0; i < 100 && picture.getDrawable() == null; i++) {
                Thread.sleep(50); // Glide loads on its own threads
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            DeviceLauncher.show(image, "HelpImage");
            System.out.println("image loaded: " + (picture.getDrawable() != null));
            image.findViewById(R.id.dialog_positive_button).performClick();

            help.getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            EditText search = help.findViewById(R.id.help_search);
            search.setText("reminder");
            search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            awaitShown(help, R.id.help_articles_container);
            DeviceLauncher.show(help, "HelpSearch");
            desk.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The help desk's topics, articles and picture of a run (ids as the start page names them). */
    static HelpDeskStandIn fill(HelpDeskStandIn desk) throws IOException {
        BufferedImage image = new BufferedImage(160, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.GRAY);
        graphics.fillRect(0, 0, 160, 200);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        desk.addImage("week.png", png.toByteArray());
        desk.addTopic(64103, "Getting started");
        desk.addTopic(63923, "Calendar views");
        desk.addArticle(472458, 64103, "Week view", "<p>The week view shows seven days side by side.</p><img src=\"/help/images/week.png\">");
        desk.addArticle(430000, 64103, "Reminders", "<p>Each event can have several reminders.</p>");
        desk.addArticle(429989, 63923, "Year view", "<p>The year view shows twelve months; a tap opens the month.</p>");
        desk.addArticle(428537, 63923, "Month view", "<p>Tap a day to see its events; a reminder bell marks events with alarms.</p>");
        return desk;
    }

    /** The device's WebView package, so the help finds a WebView to show pages in. */
    static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Runs the main looper (and the clock) until the view is shown, and returns it. */
    static <T extends View> T awaitShown(HelpActivity help, int id) {
        await(() -> help.findViewById(id) != null && help.findViewById(id).isShown());
        return help.findViewById(id);
    }

    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
