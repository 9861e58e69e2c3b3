/*
 * Shows a horizontal gallery of level packs, with downloaded packs first and the six built-in
 * story packs after them, and launches the chosen pack, a single level, the downloader or the help
 * screens. onCreate picks one of two modes. With no intent extras it builds the menu through
 * setupUi, and onResume repeats that so the list and progress counts follow file and preference
 * changes. With extras it runs the passed level at once and finishes when that game returns.
 * Per-pack progress is read from the level_status preferences under keys formed from a pack id
 * plus a suffix.
 */
package com.fennerel.games.blopper.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

/**
 * THE MAIN activity.
 * 
 * Here you are show list of levelpacks including stater level pack and 
 * download packs.
 * 
 *
 */

public class BlopperActivity extends Activity
{
	//just static vars
	public static final String LEVEL_PACK_STATUS_PREFS="level_status";
	/**
	 * File name endings for single levels and for level packs; the pack ending is the one
	 * PACK_Filter tests for.
	 */
	public static final String 	LEVEL_ENDING 		= ".blvl";
	public static final String 	LEVEL_PACK_ENDING 	= ".bpck";
	/**
	 * Request code passed to startActivityForResult when a level is run; onActivityResult does not
	 * check it and reacts only to the editor flag.
	 */
	public static final int		INGAME						=1;
	public static final int 	MENY_START 					= 0;
	public static final int 	MENY_DOWNLOAD 				= 1;
	public static final int 	MENY_LOADEDPACK 			= 2;
	//load shortcut // to sdcard
	static File blopperfilesdir = new File( "/sdcard/BlopperLevels/");
	
	//Start levelpack resources
	private static final int[] privatelevels = {	R.raw.pack_0,
																								R.raw.easy,
																								R.raw.moderate,
																								R.raw.pack_1,
																								R.raw.hard,
																								R.raw.imp};
	/**
	 * Parallel to privatelevels and privatelevelsInfo: entry i of each describes the same story
	 * pack, so all three must keep the same length and order.
	 */
	private static final int[] privatelevelsImages ={ R.drawable.intro,R.drawable.first2, R.drawable.purple_r_b,R.drawable.yellow_b,R.drawable.darkgreen2_b,R.drawable.red2_b};
	private static final String[] privatelevelsInfo ={ "Intro","Easy","Moderate","Mixed","Hard","Impossible, I'm not kidding!"};
	/**
	 * First line of each story pack, used as the prefix of its preference keys; filled only in the
	 * non-editor branch of onCreate.
	 */
	private String[] privatelevelsIds ;
	/**
	 * Status per story pack, read from the '<id>_status' preference; 0 means no status yet and
	 * locks the next pack, and 3 shows the tick.
	 */
	private int[] privatelevelsStatuses ;

	//to keep track what level pack is visible
	//own include: private or down
	int MENY=MENY_START;

	/**
	 * Stored file names of downloaded packs, each holding a display name and an id separated by
	 * '*-*'; index i matches gallery position i and PA.downloads[i].
	 */
	private String[] downloadedInstalledfiles;                       
	//so we know if we came from editot
	boolean fromEditor=false;

	//some display vars
	int STATE;
	Context context;
	Gallery gallery; //display
	PackAdater PA;//display
	SharedPreferences app_preferences; //to keep track ofsettings
	SharedPreferences level_preferences; //to keep track of progein within a levelpack

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		context = this;

		setContentView(R.layout.main);
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Progress counters for every pack live in this separate preferences file, not in the
		// default one.
		level_preferences = getSharedPreferences(LEVEL_PACK_STATUS_PREFS,MODE_PRIVATE);
		//if intent doesnt have extra its not from editor
		if(getIntent().getExtras()==null)
		{

			//load the private level ids to keep track of status and the like
			privatelevelsIds = new String[privatelevels.length];
			// Ids must be loaded before setupUi, which builds the preference keys from them.
			for (int i = 0; i < privatelevels.length; i++)
			{
				privatelevelsIds[i] = getPrivateId(privatelevels[i]);
			}
			
			//setup the display
			setupUi();



			//show how to play on first start, else the log once
			if(app_preferences.getBoolean("SHOW_LOG", true))
			{
				// The first launch opens the how-to screen and clears SHOW_LOG; the next launch
				// shows the about dialog once and clears SHOW_LOG_info, after which neither
				// appears on its own.
				Intent i = new Intent(context, Howto.class);
				startActivity(i);
				app_preferences.edit().putBoolean("SHOW_LOG", false).commit();
			}
			else if(app_preferences.getBoolean("SHOW_LOG_info", true))
			{
				showLog();
				app_preferences.edit().putBoolean("SHOW_LOG_info", false).commit();
			}
			LinearLayout layout = (LinearLayout)findViewById(R.id.mainlinear);
			// Add the adView to it
			AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
			// Index 0 inserts the banner before the layout's existing children, at the top.
			layout.addView(adView,0);

			// Initiate a generic request to load it with an ad
			AdRequest request = new AdRequest();
			request.setTesting(false);
			adView.loadAd(request);

		}

		//its from editor - run it
		else
		{
			// Editor mode: setupUi is never called, so onResume must skip it, and onActivityResult
			// closes this activity when the game returns.
			fromEditor=true;
			String levelcontent = getIntent().getExtras().getString("LEVEL");

			runLevel(levelcontent);
		}



	}

	public void runLevel(String levelcontent)
	{

		Intent i = new Intent(this, GameActivity.class);
		i.putExtra("LEVEL", levelcontent);
		// Started for a result so onActivityResult can finish this activity in editor mode.
		startActivityForResult(i,INGAME);
	}

	public void runOfficialLevelPack(int id)
	{
		
		Intent i = new Intent(this, LoadedPackActivity.class);
		// The whole raw resource text is passed as the pack, and isstory marks it as a built-in
		// pack.
		i.putExtra("pack", readPrivateFile(id));
		i.putExtra("isstory",true);
		startActivity(i);
	}
	public void runInstalledLevelPack(String FileName)
	{

		Intent i = new Intent(this, LoadedPackActivity.class);
		// The pack text is read from app-private storage by the stored file name, including its
		// '*-*' id part.
		String pack  = PrivateStorage.read_private_file(context, FileName);
		i.putExtra("pack", pack);
		i.putExtra("isstory",false);

		startActivity(i);
	}

	public void uninstallInstalledLevelPack(String title,final String filename)
	{

		AlertDialog.Builder  alert = new AlertDialog.Builder(this);

		alert.setTitle("Uninstall?");
		alert.setMessage("Uninstall downloaded levelpack "+title+"?");

		alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {

				// After the delete attempt the gallery is rebuilt, so positions and the downloads
				// array stay aligned with the files still stored.
				boolean del = 	PrivateStorage.delete_private_file(context, filename);
				Toast.makeText(context, del?"Deleted levelpack":"Cant delete levelpack", Toast.LENGTH_SHORT).show();
				setupUi();	

			}
		});

		alert.setNegativeButton("Cancel", null);

		alert.show();



	}

	public boolean validCheck()
	{
		// Each call counts one start in the starts2 preference. It returns true only while the
		// month is before August (Time.month counts from 0) and the count read before this
		// increment is under 500. For example, the call that reads 499 returns true and the next
		// one returns false.
		Time now = new Time();
		now.setToNow();

		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int starts = app_preferences.getInt("starts2", 0);
		SharedPreferences.Editor editor = app_preferences.edit();

		editor.putInt("starts2", starts+1);
		editor.commit();
		return now.month < 7 &&  starts < 500;
	}



	@Override
	protected void onResume() {

		super.onResume();
		// Rebuilding here refreshes the list after returning from the downloader or a pack,
		// picking up new files and changed progress; it is skipped in editor mode because the ids
		// were never loaded.
		if(!fromEditor)
		{
			setupUi();
		}


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Registers the cache directory for deletion when the virtual machine exits.
		getCacheDir().deleteOnExit();
	}

	private void pressedRunOfficalLevelPack()
	{

		//type of pack is detremined by int position of gallery
		//if position is ofs intern levels array index
		
		//if number larger than amount of downloaded files then its of offical levels
		if(gallery.getSelectedItemPosition()>=PA.downloads.length)
		{
			// Story pack index: with 2 downloaded packs, position 3 gives index 1. A story pack
			// other than the first opens only if the previous pack has a nonzero status.
			int index = gallery.getSelectedItemPosition() - PA.downloads.length;
			//if not first level then it can be locked
			if(index==0 || privatelevelsStatuses[index-1]!=0)
			{
				runOfficialLevelPack(privatelevels[index]);
			}
				
				else Toast.makeText(context, "Locked",Toast.LENGTH_SHORT).show();
		}
		//else is downloaded
		else
		{
			// Positions below the download count index the stored file names directly.
			runInstalledLevelPack(downloadedInstalledfiles[gallery.getSelectedItemPosition()]);
		}
		
	}

	private void changeLevelInfo()
	{

		TextView TV =(TextView)findViewById(R.id.textViewLevelsInfo);
		if(gallery.getSelectedItemPosition()>=PA.downloads.length)
		{	
			int index = gallery.getSelectedItemPosition() - PA.downloads.length;
			// Counts come from the keys '<id>_totals', '_optis', '_mades', '_lockis' and
			// '_skippes'; a missing key reads as 0, and a total of 0 is shown as '?'.
			int tot =level_preferences.getInt(privatelevelsIds[index]+"_"+"totals",0);
			
			TV.setText(privatelevelsInfo[index]+"\n"+
					level_preferences.getInt(privatelevelsIds[index]+"_"+"optis",0)+" optimals"+", "+
					level_preferences.getInt(privatelevelsIds[index]+"_"+"mades",0)+" done"+"\n"+
					level_preferences.getInt(privatelevelsIds[index]+"_"+"lockis",0)+" locked"+", "+
					level_preferences.getInt(privatelevelsIds[index]+"_"+"skippes",0)+" skipps"+"\nOf "+(tot==0?"?":tot)+" total levels");
			((TextView)findViewById(R.id.TextViewLevelPacks)).setText("Story");
		}
		else
		{

			int index = gallery.getSelectedItemPosition();
			// The id is everything after the first '*-*': for 'Forest*-*p42' the keys start with
			// 'p42_'.
			String id=downloadedInstalledfiles[index].substring(downloadedInstalledfiles[index].indexOf("*-*")+3);


			int tot =level_preferences.getInt(id+"_"+"totals",0);

			TV.setText(PA.downloads[gallery.getSelectedItemPosition()]+"\n"
					 +level_preferences.getInt(id+"_"+"optis",0)+" optimals"+", "+
					level_preferences.getInt(id+"_"+"mades",0)+" done"+"\n"+
					level_preferences.getInt(id+"_"+"lockis",0)+" locked"+", "+
					level_preferences.getInt(id+"_"+"skippes",0)+" skipps"+"\nOf "+(tot==0?"?":tot)+" total levels");
			((TextView)findViewById(R.id.TextViewLevelPacks)).setText("Downloaded");
		}

		((SlideInfo)findViewById(R.id.slideinfo)).setActiveSlide(gallery.getSelectedItemPosition());
	}
	
	private void setupUi()
	{
		//get stored files to memory
		downloadedInstalledfiles = PrivateStorage.get_private_files(context);

		//get pack names from list to display purpeses
		String[] packsNames =new String[downloadedInstalledfiles.length];

		for(int i=0;i<downloadedInstalledfiles.length;i++)
		{
			// The display name is the part before '*-*'; each stored name must contain that
			// marker, since indexOf would return -1 and substring would throw.
			packsNames[i]=downloadedInstalledfiles[i].substring(0, downloadedInstalledfiles[i].indexOf("*-*"));
		}

		//set statuses

		privatelevelsStatuses = new int[privatelevels.length];
		for (int i = 0; i < privatelevels.length; i++)
		{
			// Statuses are reread on each rebuild, so locks and ticks reflect progress saved while
			// a pack was open.
			privatelevelsStatuses[i] = level_preferences.getInt( privatelevelsIds[i]+"_"+"status",0);	
		}

		//setup gallery

		gallery = (Gallery)findViewById(R.id.gallery1);
		gallery.setSpacing(20); 
		// A new adapter is built on each call; its size covers downloaded and story packs
		// together, so 2 downloads plus 6 story packs gives 8 tiles.
		PA	=  new PackAdater(this);

		PA.downloads = packsNames;
		PA.size =downloadedInstalledfiles.length+ privatelevels.length;



		// After the adapter is set, the selection moves to position packsNames.length, the first
		// story pack, whatever the number of downloads.
		gallery.setAdapter(PA);
		//select the first story pack
		gallery.setSelection(packsNames.length);

		//setup sliding info
		SlideInfo slideinfo = (SlideInfo)findViewById(R.id.slideinfo);
		// The slide indicator gets one slide per tile and a reference to the gallery.
		slideinfo.setNrOfSlides(PA.size);
		slideinfo.gallery=gallery;


		gallery.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, 	View view, int position, long id) 
			{
				// A tap acts on the gallery's selected position, not on the tapped position passed
				// in.
				pressedRunOfficalLevelPack();

			}
		});

		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent,View view, int position, long id) 
			{
				// Selection changes, including the initial setSelection, refresh the info text and
				// the slide indicator.
				changeLevelInfo();
			}

			public void onNothingSelected(AdapterView<?> parent) {


			}
		});


		gallery.setOnItemLongClickListener(new OnItemLongClickListener() {

			// A long press offers uninstall only for downloaded tiles; it returns true for every
			// position, consuming the press so no click follows.
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {

				/////LEVELPACK SELECTED
				if(position<PA.downloads.length)
				{
					uninstallInstalledLevelPack(PA.downloads[position],downloadedInstalledfiles[position]);
				}
				return true;
			}
		});


	}
	//just get id (first line) of a stand alone file
	private String getPrivateId(int resourceid)
	{
		// The id is the text before the first newline of the raw resource.
		String content = readPrivateFile(resourceid);
		String[] lines = content.split("\n");	
		return lines[0];
	}
	private String readPrivateFile(int resourceid)
	{
		// Reads byte by byte into memory and decodes with the platform default charset; on an
		// IOException the bytes read so far are returned.
		InputStream inputStream = this.getResources().openRawResource(resourceid);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int c;
		try {
			c = inputStream.read();

			while(c != -1) {
				byteArrayOutputStream.write(c);
				c = inputStream.read();
			}
			inputStream.close();

		} catch (IOException e) {

			e.printStackTrace();
		}
		return  byteArrayOutputStream.toString();

	}
	public void loadLevel(String levelFileName)
	{
		StringBuilder text = new StringBuilder();
		// Reads from the fixed sdcard folder. readLine drops line terminators and the lines are
		// appended without separators, so the level text reaches runLevel as one line.
		File inputFile = new File( blopperfilesdir, levelFileName);
		FileReader f;
		try
		{

			f = new FileReader( inputFile);
			BufferedReader br = new BufferedReader(f);
			String line;

			while((line = br.readLine()) != null)
			{
				text.append(line);
			}
			br.close();

		} 

		catch (IOException e)
		{
			// On failure only a toast is shown and no level is started.
			Toast.makeText(context, "Cant load level", Toast.LENGTH_SHORT).show();
			return;
		}

		runLevel(text.toString());


	}

	//menues
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Items are matched by title in onOptionsItemSelected, so these strings must stay in step
		// with it.
		menu.add("About");


		menu.add("Download");
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{

		//MEN PRESSED
		String title = item.getTitle().toString();
		boolean ret = false;

		if(title.equals("Download"))
		{
			startDownloader();  
			ret=true;
		}
		else if(title.equals("About"))
			showLog();
		// Returns true only for Download; About opens the dialog but still reports false.
		return ret;


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);


		//its from editor
		if(fromEditor)
		{
			// In editor mode any result from the game ends this activity with RESULT_OK, handing
			// control back to the caller.
			setResult(RESULT_OK);	
			finish();
		}
	}

	private void startDownloader()
	{
		Intent i = new Intent(this,DownloadActivity.class);
		startActivity(i);
	}

	//show the about dialog
	private void showLog()
	{

		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

		alertbox.setTitle(getString(R.string.logtitle));
		// The message is HTML from a string resource, rendered as styled text.
		Spanned marked_up = Html.fromHtml(getString(R.string.logtext));
		alertbox.setMessage(marked_up);
		alertbox.setCancelable(true);
		alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
			// OK has an empty handler, so pressing it only dismisses the dialog.
			public void onClick(DialogInterface dialog, int which)
			{
			}
				});
		alertbox.setNeutralButton("How to play",  new DialogInterface.OnClickListener() 
				{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent i = new Intent(context, Howto.class);
				startActivity(i);
			}
				});

		alertbox.setNegativeButton("Get full!",  new DialogInterface.OnClickListener() 
				{
			public void onClick(DialogInterface dialog, int which)
			{

				Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setData(Uri.parse("market://details?id=com.fennerel.games.blopper")); 
				startActivity(intent); 
			}
				});
		alertbox.show();

	}

	//filter to only show compatible files in some file directory
	class PACK_Filter implements FilenameFilter 
	{

		public boolean accept(File dir, String name) 
		{
			// Accepts any file whose name ends with the level pack ending, in any folder.
			return name.endsWith(LEVEL_PACK_ENDING);
		}
	}

	class PackAdater extends BaseAdapter
	{


		/**
		 * Total tile count returned by getCount; setupUi sets it.
		 */
		int size;
		Context context;
		int wid;
		/**
		 * Display names of downloaded packs; its length separates downloaded positions from story
		 * positions.
		 */
		String[] downloads;
		public PackAdater(Context c) 
		{

			super();
			context = c;
			Display display = BlopperActivity.this.getWindowManager().getDefaultDisplay();
			// The screen width is read once here and used to size every tile image.
			wid = display.getWidth();


		}



		public int getCount() {return size;}
		public Object getItem(int position) {	return null;	}
		public long getItemId(int position) {return 0;	}

		public View getView(final int pos, View convertView, ViewGroup parent) 
		{	
			// A fresh layout is inflated for every position; convertView is not reused.
			RelativeLayout view = (RelativeLayout)View.inflate(context, R.layout.levelfront, null);
			Button uButton=(Button) view.findViewById(R.id.buttonUninstall);

			final ImageView IV;

			IV = (ImageView)view.findViewById(R.id.imageView1);

			// Images are made square at the screen width, up to 600 pixels: a width of 480 gives
			// 480 by 480 and 800 gives 600 by 600; widths of 10 or less keep the layout's own
			// size.
			if(wid>10 && wid <600)
			{

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(wid,wid);

				IV.setLayoutParams(layoutParams);
				IV.setAdjustViewBounds(true);
			}
			else if(wid>=600)
			{

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(600,600);

				IV.setLayoutParams(layoutParams);
				IV.setAdjustViewBounds(true);
			}	


			//its a local pack
			if( pos>=downloads.length)
			{
				// Story packs cannot be uninstalled, so their button is hidden.
				uButton.setVisibility(View.GONE);
				final int indexet = pos - downloads.length;
				IV.setImageResource(privatelevelsImages[indexet]);

				LinearLayout LL = (LinearLayout)view.findViewById(R.id.linearLayout1);

				//locked if the previous pack has no status yet
				if(indexet!=0)
				{
					if(privatelevelsStatuses[indexet-1]==0)
					{

						LL.setBackgroundResource(R.drawable.locked);
					}
				}


				// Status 3 sets the tick background, replacing the locked background if both
				// apply, because it is set later.
				if(privatelevelsStatuses[indexet]==3)
				{
					LL.setBackgroundResource(R.drawable.bluetick);

				}

			}
			//its a downloaded pack
			else
			{
				
				IV.setImageResource(R.drawable.downloadedimage);
				
				//uninstall button
				uButton.setOnClickListener(new Button.OnClickListener()
				{
					public void onClick(View v)
					{
						
						
						// pos is captured as final, so the button uninstalls this tile's pack
						// rather than the selected one.
						uninstallInstalledLevelPack(PA.downloads[pos],downloadedInstalledfiles[pos]);
						
					}
				});
			}

			IV.setScaleType(ImageView.ScaleType.FIT_CENTER);

			return view;
		}



	}
}
