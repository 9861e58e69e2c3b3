package com.fennerel.games.blopper.free;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class Server {
	public static final String SERVER_URL = "http://www.blopper-server.example/blopper";
	public static final String SERVER_KEY = "YOUR_SERVER_KEY";
	
	/**
	 * Posts the key plus the name/value pairs to SERVER_URL (or the system property server.url
	 * where it is set) + url_end and returns the response
	 * lines joined by '\n'. Any exception returns "ERROR" instead.
	 */
	public static String getFromServer( String url_end, String [] post_data)
	{
        StringBuilder SB = new StringBuilder();

        String result = "ERROR";
		
		try
		{
	        // Construct data
	        String data = URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(SERVER_KEY, "UTF-8");
	        
	        if( post_data != null )
	        {
		        // post_data alternates names and values. A trailing name with no value is skipped.
		        for( int i = 0; i < post_data.length - 1; i += 2 )
		        {
			        data += "&" + URLEncoder.encode( post_data[i], "UTF-8") + "=" + URLEncoder.encode( post_data[i+1], "UTF-8");
		        }
	        }
	        
			
		    // Send data
	        URL url = new URL( System.getProperty("server.url", SERVER_URL) + url_end);
	        URLConnection conn = url.openConnection();
	        // Enabling output makes the request a POST, with data as its body.
	        conn.setDoOutput(true);
	        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	        wr.write(data);
	        wr.flush();
	        wr.close();
	
	        // Get the response
	        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        String line;
	        while ((line = rd.readLine()) != null) 
	        {
	            SB.append( line); 
	            SB.append('\n');
	        }
	        rd.close();
	        // Drops the newline added after the last line. An empty response makes this throw, so
	        // "ERROR" is returned.
	        SB.deleteCharAt(SB.length()-1);
	        
        }
        catch (Exception e) 
        {
        	return result;
        }

        result = SB.toString();
        return result;
	}
}
