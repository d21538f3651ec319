/*
 * Loads server keys and endpoints from a raw JSON resource, chosen by the "omlet.server" config
 * value, and caches the parsed result for the process. The synchronized load keeps two threads
 * from reading the file at once, and all callers share the one instance.
 */
package obverix.longdan;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import obverix.omlib.service.util.ConfigHelper;
import obverix.serialization.JsonAnnotations.JsonField;
import obverix.imaging.Logger;
import obverix.serialization.Json;

import omlet.game.sdk.R;

public class ClusterConfig {
	public static enum ServerType {
		Test,
		Dev,
		Prod
	}
		
    /**
     * Json.fromJson fills each field from the key named in its annotation.
     */
    @JsonField(name = "ClusterEndpoints")
    public Map<String, List<String>> clusterEndpoints;

    @JsonField(name = "ClusterKeys")
    public Map<String, byte[]> clusterKeys;

    @JsonField(name = "ReadOnlyEndpoints")
    public List<String> readOnlyEndpoints;

    @JsonField(name = "ReadOnlyKey")
    public byte[] readOnlyKey;

    @JsonField(name = "IdpEndpoints")
    public List<String> idpEndpoints;

    @JsonField(name = "IdpKey")
    public byte[] idpKey;
    
    private static ClusterConfig instance;
    
    /**
     * Returns the cached instance when present; a failed read throws and leaves the cache empty,
     * so the next call tries again.
     */
    public static synchronized ClusterConfig load(Context context) {
    	if (instance != null)
    		return instance;
    	
    	InputStream pkFileStream = null;
    	StringBuilder builder = new StringBuilder();
    	try {

    		// The value is matched to Prod, Dev or Test ignoring case, so "dev" picks devpk; a
    		// missing value or an unknown one such as "staging" falls back to the prod keys, and
    		// an unknown one also logs a warning.
    		String server = ConfigHelper.getProvider(context).getString("omlet.server");
			if (server != null) {
				if (server.equalsIgnoreCase(ServerType.Prod.toString())) {
					pkFileStream = context.getResources().openRawResource(R.raw.pk);
				} else if (server.equalsIgnoreCase(ServerType.Dev.toString())) {
					pkFileStream = context.getResources().openRawResource(R.raw.devpk);
				} else if (server.equalsIgnoreCase(ServerType.Test.toString())) {
					pkFileStream = context.getResources().openRawResource(R.raw.testpk);
				} else {
					Logger.warn("ClusterIdentities", "Unknown server config flag - defaulting to prod");
					pkFileStream = context.getResources().openRawResource(R.raw.pk);
				}
			} else {
				pkFileStream = context.getResources().openRawResource(R.raw.pk);
			}
    		
    		BufferedReader br = new BufferedReader(new InputStreamReader(pkFileStream, "UTF-8"));
    		String line;
    		// readLine drops the line breaks, so the lines are joined with nothing between them
    		// before parsing.
    		while ((line = br.readLine()) != null) {
    			builder.append(line);
    		}
    	} catch (IOException e) {
    		// A read error becomes an unchecked exception, since no config can be built without
    		// the file.
    		throw new IllegalArgumentException("Project can not run without valid server keys file");
    	} finally {
    		// The stream is closed on every path, and a failure to close is only logged.
    		if (pkFileStream != null) {
    			try {
    				pkFileStream.close();
    			} catch (IOException e) {
    				Logger.warn("ClusterIdentities", "Failed to close server keys file");
    			}
    		}
    	}
    	
    	instance = Json.fromJson(builder.toString(), ClusterConfig.class);
    	
    	return instance;
    }
}
