package io.imake.xenim;

import android.app.Application;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.imake.xenim.app.models.ChannelRepository;
import io.imake.xenim.app.models.Flattr;
import io.imake.xenim.app.models.StreamRepository;

/**
 * Application entry: holds the app context and the local broadcaster for every screen, sets up the
 * image loader and starts both repositories.
 */
public class App extends Application {

    private static Context context;
    public static LocalBroadcastManager mBroadcaster;

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: the repositories and the Flattr enum read preferences through it.
        context = getApplicationContext();
        mBroadcaster = LocalBroadcastManager.getInstance(this);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        getStreamRepository().init(AppHelper.url(R.string.url_feed));
        getChannelRepository().init(AppHelper.url(R.string.url_channel));

        if (getFlattr().autoFlattrApp()) {
            getFlattr().click(Config.FLATTR_THING_URL);
        }
    }

    public StreamRepository getStreamRepository() {
        return StreamRepository.INSTANCE;
    }

    public ChannelRepository getChannelRepository() {
        return ChannelRepository.INSTANCE;
    }

    public Flattr getFlattr() {
        return Flattr.INSTANCE;
    }
}
