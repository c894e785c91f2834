/*
 * Shows a web page inside the app, with reload, back and forward buttons. On view creation it
 * loads currentUrl, which falls back to a URL from a string resource. The nested client routes
 * tapped links three ways: feedback mail links get device details added and go to a mail app, a
 * few outside hosts and irc: links go to other apps, and the rest load in the view with a spinner.
 * Finished pages update currentUrl and hide the spinner, loaded resources refresh the back and
 * forward buttons, and saved state reloads the last URL when the activity is recreated.
 */
package io.imake.xenim.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;

import io.imake.xenim.AppHelper;
import io.imake.xenim.DeviceInfo;
import io.imake.xenim.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * JavaScript is switched on in onCreateView; this annotation only silences the lint warning for
 * that.
 */
@SuppressLint("SetJavaScriptEnabled")
public class InfoFragment extends SherlockFragment {

   static final String TAG = "InfoFragment";
   WebView webview= null;
   /**
    * Null until the first onCreateView. After that it holds the last finished page, so a view
    * rebuilt in the same instance reopens that page.
    */
   String  currentUrl = null;
   ProgressBar loading_indicator = null;
   ImageButton btnBack = null;
   ImageButton btnForward = null;

   public static SherlockFragment newInstance(Context context) {
      return new InfoFragment();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }
   
   /**
    * Needs onCreateView to have run, since it uses webview and loading_indicator. The spinner it
    * shows is hidden again by onPageFinished.
    */
   public void open(Uri uri){
      loading_indicator.setVisibility(View.VISIBLE);
      webview.loadUrl(uri.toString());
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);

      ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_info, null);

      if (currentUrl == null) {
         currentUrl = AppHelper.url(R.string.url_info);
      }

      webview = (WebView) root.findViewById(R.id.webview_info);
      webview.getSettings().setJavaScriptEnabled(true);
      webview.loadUrl(currentUrl);
      webview.setWebViewClient(new MyWebViewClient());
      webview.requestFocus();

      ImageButton btnReload = (ImageButton) root.findViewById(R.id.btnReload);
      AppHelper.buttonPressedEffect(btnReload);
      btnReload.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            webview.reload();
         }
      });

      btnForward = (ImageButton) root.findViewById(R.id.btnForward);
      AppHelper.buttonPressedEffect(btnForward);
      // The first state comes from the view's history; onLoadResource keeps both buttons in step
      // afterwards.
      AppHelper.enableIB(btnForward,webview.canGoForward());
      btnForward.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            webview.goForward();
         }
      });

      btnBack = (ImageButton) root.findViewById(R.id.btnBack);
      AppHelper.buttonPressedEffect(btnBack);
      AppHelper.enableIB(btnBack,webview.canGoBack());
      btnBack.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            webview.goBack();
         }
      });
      // open() and the client callbacks use this field, so it must be set before any page event
      // reaches them.
      loading_indicator = (ProgressBar) root.findViewById(R.id.loading_indicator);
      return root;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saves the web view's own URL rather than currentUrl, so a page that has not finished
      // loading is kept too.
      outState.putString("currentUrl", webview.getUrl());
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      if (savedInstanceState != null) {
         // onActivityCreated runs after onCreateView, so this load replaces the default or
         // currentUrl page loaded there.
         webview.loadUrl(savedInstanceState.getString("currentUrl"));
      }
   }

   private class MyWebViewClient extends WebViewClient {
      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, String url) {
         // Returning true tells WebView the app has handled the link and it must not load it;
         // false lets the view load it itself.
         boolean override = true;
         if (url.startsWith("mailto:feedback")) {
            // append device details to the mail body
            try {
               // URLEncoder uses form encoding, so each newline becomes %0A and each space becomes
               // +.
               url += "&body=" + URLEncoder.encode("\n\n\n\n\n\n---" + "\nID: " + DeviceInfo.getUDID() + "\nAndroid " + DeviceInfo.getModel() + " (" + DeviceInfo.getOsVersion() + ")", "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
               // On failure url keeps no body, and the mail link still opens without device
               // details.
               e.printStackTrace();
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
               startActivity(i);
            }
            catch (Exception e) {
               // No app handles mail links: only logged, as for the other outside links.
               Log.e(TAG, e.getMessage());
            }

         }
         else if (url.contains("app.net/exampleapp") || url.contains("flattr.com") || url.startsWith("irc:")) {
            // open these links outside the web view
            try {
               Intent i = new Intent(Intent.ACTION_VIEW);
               i.setData(Uri.parse(url));
               startActivity(i);
            }
            catch (Exception e) {
               Log.e(TAG, e.getMessage());
            }
         }
         else {
            override = false;
            // Only links that stay in the view show the spinner; the links sent to other apps
            // leave it as it was.
            loading_indicator.setVisibility(View.VISIBLE);
         }
         return override;
      }

      @Override
      public void onLoadResource(WebView view, String url) {
         super.onLoadResource(view, url);
         // Called for each resource a page loads, so the buttons follow history changes during a
         // load.
         AppHelper.enableIB(btnForward,webview.canGoForward());
         AppHelper.enableIB(btnBack,webview.canGoBack());
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         // A view rebuilt from the back stack shows this page again.
         currentUrl = url;
         loading_indicator.setVisibility(View.INVISIBLE);
      }
   }
}
