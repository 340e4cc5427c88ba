package com.garterio.orderm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start, in place of a device: launches MainActivity under Robolectric as the launcher does,
 * ends the page load as the WebView would, then posts each line of a file of page messages
 * (-Dmessages, default stubs/messages.jsonl) to EpochNative and prints each reply and each activity
 * that the app starts. Plain `mvn -B test` does not run it; README.md gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
  @Test
  public void start() throws Exception {
    Intent launch = Intent.makeMainActivity(new android.content.ComponentName("com.garterio.orderm", MainActivity.class.getName()));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    WebView web = activity.testWebView();
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("script: " + shadowOf(web).getLastEvaluatedJavascript());
    JavaScriptReplyProxy reply = new JavaScriptReplyProxy() {
      @Override public void postMessage(String message) { System.out.println("reply: " + message); }
    };
    ShadowActivity.PermissionsRequest asked = null;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("messages", "stubs/messages.jsonl")))) {
      if (line.isBlank()) continue;
      System.out.println("post: " + line);
      if (!ShadowWebViewCompat.postMessage(web, "EpochNative", line, reply)) System.out.println("not delivered");
      // Replies from the app's io thread reach the UI thread later.
      for (int i = 0; i < 10; i++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(20);
      }
      for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
        System.out.println("started: " + started + (started.getExtras() == null ? "" : " " + started.getExtras()));
      }
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      if (request != null && request != asked) System.out.println("permission asked: " + String.join(", ", request.requestedPermissions));
      asked = request;
    }
  }
}
