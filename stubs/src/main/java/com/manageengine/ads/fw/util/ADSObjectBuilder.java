// Stand-in for the host framework's object builder: hands out the apps pane provider.
package com.manageengine.ads.fw.util;

import com.manageengine.ads.fw.appspane.AppsPaneProvider;

public class ADSObjectBuilder {
    private static final ADSObjectBuilder INSTANCE = new ADSObjectBuilder();
    private final AppsPaneProvider appsPaneProvider = new AppsPaneProvider();

    public static ADSObjectBuilder getInstance() {
        return INSTANCE;
    }

    public AppsPaneProvider getAppsPaneProvider() {
        return appsPaneProvider;
    }
}
