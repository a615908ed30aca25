package com.dalrorix.sdk;

import android.app.Application;
import android.content.Context;

import com.dalrorix.android_sdk.R;
import com.dalrorix.jpct.Loader;
import com.dalrorix.jpct.Logger;
import com.dalrorix.jpct.TextureManager;
import com.dalrorix.jpct.Virtualizer;

import java.util.List;
import java.util.Locale;

/**
 * The DalroRix class allows you to interact with maps from the DalroRix CMS.
 */
public class DalroRix {
    /**
     * These statics are set by the constructor and read across the SDK, so a DalroRix instance
     * must exist before any map or camera code runs.
     */
    static String shaderVertex;
    static String shaderFragment;
    static Context context;
    static float mapScale;
    static boolean useAntiAliasing;
    static Credential credential;

    /**
     *  Creates a new DalroRix object which allows you to obtain venue's map data to highlight locations.
     * Anti-aliasing is set to be off by default.
     * @param application the application that hosts MapView.
     */
    public DalroRix(Application application) {
        this(application, false);
    }

    /**
     * Creates a new DalroRix object which allows you to obtain venue's map data to highlight locations.
     * @param application the application that hosts MapView.
     * @param antiAliasing whether anti-aliasing is used
     */
    public DalroRix(Application application, boolean antiAliasing) {
        context = application.getApplicationContext();
        shaderVertex = Loader.loadTextFile(context.getResources().openRawResource(R.raw.color_vertex_shader));
        shaderFragment = Loader.loadTextFile(context.getResources().openRawResource(R.raw.color_fragment_shader));
        mapScale = Float.parseFloat(context.getResources().getString(R.string.map_scale));
        useAntiAliasing = antiAliasing;
        credential = new Credential(context);
        // Creates the analytics singleton up front so that the lifecycle callbacks registered next
        // can use it.
        Analytics.getInstance().credential = credential;
        application.registerActivityLifecycleCallbacks(new DalrorixActivityLifecycleCallbacks());
    }

    /**
     * Fetches the list of venue available to the client credential.
     * @param callback run on completion of the request for venue data
     */
    public void getVenues(DalrorixCallback<List<Venue>> callback) {
        DalrorixApiSession session = new DalrorixApiSession(credential, callback);
        Logger.log("start execute");
        session.execute(new String[0]);
    }

    /**
     * Deprecated; the boolean flag is ignored.
     */
    @Deprecated
    public void getVenue(Venue venue, boolean useUniformTexture, LocationGenerator[] locationGenerators, DalrorixCallback<Venue> callback) {
        Logger.log("Functionally equivalent to 'getVenue(Venue, LocationGenerator[], DalrorixCallBack)'", 1);
        getVenue(venue, locationGenerators, callback);
    }

    /**
     * The method is equivalent to <code>getVenue(Venue venue, String language, LocationGenerator[] locationGenerators, DalrorixCallback<Venue> callback)</code>.
     * When you use this method, language is set to be the device's system language.
     * @param venue venue to be given
     * @param locationGenerators indoor locations' markers associated with a venue
     * @param callback  run on completion of the request for asynchronous model download
     */
    public void getVenue(Venue venue, LocationGenerator[] locationGenerators, DalrorixCallback<Venue> callback) {
        getVenue(venue, Locale.getDefault().toString(), locationGenerators, callback);
    }

    /**
     * Sets language to a specified one within a set of supported languages and fetches a model for that language.
     * @param venue venue to be given
     * @param language language code to load within list of venue's supported languages
     * @param locationGenerators indoor locations' markers associated with a venue
     * @param callback  run on completion of the request for asynchronous model download
     */
    public void getVenue(Venue venue, String language, LocationGenerator[] locationGenerators, DalrorixCallback<Venue> callback) {
        Analytics.getInstance().selectedVenue(venue);
        // This one venue is refused when the check for 120 units of free heap fails, and the error
        // goes to the callback.
        if (venue.getSlug().equals("the-dubai-mall") && !Utils.availHeapSize(120)) {
            callback.onError(new DalroRixException("no enough memory to load map"));
            return;
        }
        // The language must be set before the URLs are built, since both embed
        // credential.getLanguage().
        credential.setLanguage(venue, language);
        String binaryURL = credential.getBinaryURL();
        String serverBinaryURL;
        // A configured binary URL takes priority over the resource URL template; a null or empty
        // value falls back to the template.
        if (binaryURL != null && !binaryURL.equals(""))
            serverBinaryURL = binaryURL + "/" + credential.getUsername() + "/" +
                    context.getResources().getString(R.string.dalrorixDataSchema) + "/" +
                    credential.getDataSchema() + "/" + credential.getLanguage() + "/" + venue.id + ".bin";
        else
            serverBinaryURL = String.format(context.getResources().getString(R.string.binary_file_url),
                    credential.getUsername(), context.getResources().getString(R.string.dalrorixDataSchema),
                    credential.getDataSchema(), credential.getLanguage(), venue.id);
        String localFileName = String.format(context.getResources().getString(R.string.binary_file_name),
                context.getResources().getString(R.string.dalrorixDataSchema),
                credential.getDataSchema(), credential.getLanguage(), venue.id);
        // A new virtualizer is installed on the shared TextureManager each time a venue loads.
        Virtualizer virtualizer = new Virtualizer();
        virtualizer.setContext(context);
        TextureManager.getInstance().setVirtualizer(virtualizer);
        DalrorixManager.getInstance().startGetVenue(venue, serverBinaryURL, localFileName, locationGenerators, callback);
    }

    /**
     * Creates and returns a [SmartSearch] object that can be used to search for locations within a given [venue].
     * @param venue the venue which should have been returned by calling getVenue
     * @return a SmartSearch object that can be used to search for locations within a given venue
     */
    public SmartSearch initiateSearch(Venue venue){
        return new SmartSearch(venue, credential);
    }

    /**
     * @param venue Venue object to be given
     * @return A DalrorixSearch object
     */
    public DalrorixSearch initiateDalrorixSearch(Venue venue) {
        return new DalrorixSearch(venue, credential);
    }
}
