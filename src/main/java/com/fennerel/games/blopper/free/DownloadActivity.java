/*
 * Shows the server's list of level packs and lets the user install and rate them. downloadList
 * fetches the list text on a worker thread while a wait dialog that cannot be cancelled is shown,
 * and a Handler on the UI thread passes the reply to setupUI. setupUI splits the text into
 * PackInfo rows and marks a row installed when private storage holds a file named by getFileName.
 * A tap offers a download, which writes the pack to that file and rebuilds the list from the
 * cached text. A long press or the row's Rate button opens ratePack, which sends the new and
 * previous local rating through updateRating.
 */
package com.fennerel.games.blopper.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class DownloadActivity extends Activity {
    /**
     * Holds each pack's last local rating under the key pack_id + "_rating". It is opened in
     * onCreate before any rating call reads it.
     */
    SharedPreferences level_preferences;
    Context context;
    /**
     * The first list text that setupUI receives. Later calls with null reuse it, so the list is
     * rebuilt after an install without asking the server again.
     */
    String downloadedList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.downloader);
        level_preferences = getSharedPreferences(BlopperActivity.LEVEL_PACK_STATUS_PREFS, MODE_PRIVATE);

	    // Must run after setContentView, because the reply handler looks up views in that layout.
	    downloadList();
    }


    private void downloadList() {
        final AlertDialog alertbox = new AlertDialog.Builder(DownloadActivity.this).create();
        LinearLayout LL = new LinearLayout(DownloadActivity.this);

        LL.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

        TextView TV = new TextView(DownloadActivity.this);
        TV.setText("Wait...");

        LL.addView(TV);
        ProgressBar PB = new ProgressBar(DownloadActivity.this);
        LL.addView(PB);

        alertbox.setView(LL);
        alertbox.setCancelable(false);
        alertbox.show();
        // Built on the UI thread during onCreate, so handleMessage runs there and can change
        // views. The worker thread only posts its result to it.
        final Handler doneHandler = new Handler() {
            public void handleMessage(Message m) {
                alertbox.setCancelable(true);
                alertbox.cancel();
                String r_list = m.getData().getString("list");
                // A reply of exactly "ERROR" counts as failure and fills the list with two fixed
                // demo rows. No click listeners are set in that case.
                if (r_list.equals("ERROR")) {
                    Toast.makeText(DownloadActivity.this.context, "Error, server is down. Try later. " +
                            "Below is just demo.", Toast.LENGTH_SHORT).show();
                    ((TextView) findViewById(R.id.text_title)).setText(
                            "Error, server is down. Try later.");
                    // The second demo row is flagged installed, so both row styles are shown, the
                    // one with the Rate button and the one without.
                    PackInfo[] packInfos = new PackInfo[2];
                    packInfos[0] = new PackInfo("packId", "packName", "about",
                            "3.5", "nrRatings", "downloads", "maker", "makerId", false);
                    packInfos[1] = new PackInfo("packId2", "packName2", "about2",
                            "5", "nrRatings2", "downloads2", "maker2", "makerId2", true);
                    ListView lv1 = (ListView) findViewById(R.id.ListView01);
                    DownloadAdapter DA = new DownloadAdapter(context, packInfos);
                    lv1.setAdapter(DA);
                } else {
                    Toast.makeText(DownloadActivity.this.context, "done", Toast.LENGTH_SHORT).show();
                    setupUI(r_list);
                }
            }
        };
        // The network call runs off the UI thread. Its text goes back under the bundle key "list",
        // which handleMessage reads.
        new Thread(new Runnable() {
            public void run() {
                String r_list = getServerPackList();

                Message msg = doneHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putString("list", r_list);
                msg.setData(b);
                doneHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Each line of the text is one pack with tab-separated fields: id, name, maker id, maker,
     * about, rating, raters, downloads. For example, "p7\tCaves\tm2\tmk\tfun\t4.5\t10\t99" is
     * installed only if the file "Caves*-*p7" exists. A line with fewer than eight fields makes
     * the indexing throw.
     */
    private void setupUI(String nr_list) {
        // Only the first non-null argument is kept. After that the argument is ignored and the
        // cached text is used.
        if (downloadedList == null) {
            downloadedList = nr_list;
        }

        // Stays false only when no list was ever received and null is passed, and then nothing is
        // shown.
        if (downloadedList != null) {
            String[] list = downloadedList.split("\n");

            // The names are put into a map so that each row's installed check is a single lookup
            // by file name.
            String[] installs = PrivateStorage.get_private_files(context);
            HashMap<String, Boolean> installsMap = new HashMap<String, Boolean>();
            for (String installed: installs) {
                installsMap.put(installed, true);
            }
            // Row positions match this array's order, so the click listeners index it directly by
            // position.
            final PackInfo[] packInfos = new PackInfo[list.length];
            int i = 0;
            for (String line : list) {
                String[] line_info = line.split("\t");
               packInfos[i++] = new PackInfo(line_info[0], line_info[1], line_info[4],
                       line_info[5], line_info[6], line_info[7], line_info[3], line_info[2],
                installsMap.containsKey(getFileName(line_info[1],line_info[0]))
                );
            }

            ((TextView) findViewById(R.id.text_title)).setText(
                    "list of packs: ");
            ListView lv1 = (ListView) findViewById(R.id.ListView01);
            DownloadAdapter DA = new DownloadAdapter(context, packInfos);
            lv1.setAdapter(DA);

            lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DownloadBlopperPack(packInfos[position]);
                }
            });
            lv1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only installed packs can be rated. Other packs only get a toast.
                    if (packInfos[position].isInstalled)
                        ratePack(packInfos[position]);
                    else
                        Toast.makeText(DownloadActivity.this.context, "Cant rate a uninstalled pack", Toast.LENGTH_SHORT).show();
                    // Returning true consumes the long press, so the plain click handler that
                    // starts a download does not fire as well.
                    return true;
                }
            });
        }
    }

    /**
     * Sends the previous local rating with the new one. It is 0 if this device never rated the
     * pack. The server is asked on a worker thread; back on the UI thread the local value is
     * stored even when the server reply is an error text, and that reply is shown as a toast.
     */
    public void updateRating(final String pack_id, final int rate) {
        // The value is 0 when this device has never rated the pack. It is read before the thread
        // starts, so the server gets the value that the new rating replaces.
        final int old_rating = level_preferences.getInt(pack_id + "_rating", 0);
        new Thread(new Runnable() {
            public void run() {
                final String pack_info = Server.getFromServer("/rate.php", new String[]{"pack_id", pack_id, "new_rate", rate + "", "old_rate", old_rating + ""});
                runOnUiThread(new Runnable() {
                    public void run() {
                        SharedPreferences.Editor editor = level_preferences.edit();
                        editor.putInt(pack_id + "_rating", rate);
                        editor.commit();
                        Toast.makeText(context, pack_info, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }


    /**
     * Opens a dialog whose bar allows up to five stars. The button sends the bar's value for this
     * pack through updateRating.
     */
    public void ratePack(final PackInfo packInfo) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

        LinearLayout LL = (LinearLayout) View.inflate(context, R.layout.packrating, null);
        Button rate = (Button) LL.findViewById(R.id.ButtonUploadRate);
        final RatingBar rateBar = (RatingBar) LL.findViewById(R.id.RatingBar01);
        rateBar.setMax(5);

        alertbox.setView(LL);
        alertbox.show();

        rate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cast drops the fraction, so 3.5 stars is sent as 3.
                int rate = (int) rateBar.getRating();
                updateRating(packInfo.pack_id, rate);
            }
        });

    }

    /**
     * The same name is used both to write an installed pack and to check for it in setupUI, so the
     * two must match. For example, name "Caves" and id "p7" give "Caves*-*p7".
     */
    public String getFileName(String pack_name, String pack_id) {
        return pack_name + "*-*" + pack_id;
    }

    /**
     * Reverses getFileName. The asterisks are escaped because split takes a regular expression, so
     * "Caves*-*p7" gives ["Caves", "p7"]. A pack name that itself contains "*-*" gives more than
     * two parts.
     */
    public String[] getPack_nameANDPack_idFromFileName(String file_name) {
        return file_name.split("\\*-\\*");
    }


    /**
     * Asks for confirmation first. Only "Yes" starts the fetch, and "Cancel" just closes the
     * dialog.
     */
    public void DownloadBlopperPack(final PackInfo packInfo) {

        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle("Download and install " + packInfo.pack_name + "?");

        alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Fetches on a worker thread. Back on the UI thread a fetched pack overwrites any
                // stored copy, then the list is rebuilt so the row shows as installed; a failed
                // fetch keeps the stored copy.
                new Thread(new Runnable() {
                    public void run() {
                        final String pack = Server.getFromServer("/getpack.php", new String[]{"pack_id", packInfo.pack_id});
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (pack.equals("ERROR")) {
                                    Toast.makeText(context, "Error, server is down. Try later.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Writes under the file name that setupUI checks, so the rebuilt
                                // list sees this pack as installed.
                                PrivateStorage.write_private_file(context, getFileName(packInfo.pack_name, packInfo.pack_id), pack);
                                Toast.makeText(context, "installed pack", Toast.LENGTH_SHORT).show();
                                // The null argument makes setupUI reuse the cached list text and
                                // build a fresh installed map that now holds the new file.
                                setupUI(null);
                            }
                        });
                    }
                }).start();
            }
        });

        alertbox.setNegativeButton("Cancel", null);
        alertbox.show();
    }

    /**
     * Sends no parameters. The reply is either the list text or the "ERROR" text checked in
     * downloadList.
     */
    public String getServerPackList() {
        return Server.getFromServer("/list.php", new String[]{});
    }


    /**
     * Builds one row per PackInfo. The activity's listeners use positions directly, so getItem and
     * getItemId carry no data.
     */
    class DownloadAdapter extends BaseAdapter {
        Context context;
        PackInfo[] packInfos;

        public DownloadAdapter(Context context, PackInfo[] packInfos) {
            this.context = context;
            this.packInfos = packInfos;
        }


        public int getCount() {
            return packInfos.length;
        }


        public Object getItem(int position) {
            return null;
        }


        public long getItemId(int position) {
            return 0;
        }


        /**
         * Inflates a fresh row on each call and fills it from the pack at this position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout LL = (LinearLayout) View.inflate(context, R.layout.downloader_info, null);
            // Installed rows get the installed background and a working Rate button. For other
            // rows the button is removed from the layout.
            if (packInfos[position].isInstalled) {
                LL.setBackgroundResource(R.drawable.installedtext);
                Button rate = (Button) LL.findViewById(R.id.buttonRate);
                rate.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ratePack(packInfos[position]);
                    }
                });
            } else {
                Button rate = (Button) LL.findViewById(R.id.buttonRate);
                rate.setVisibility(View.GONE);
            }


            ((TextView) LL.findViewById(R.id.textViewPackName)).setText(packInfos[position].pack_name);
            ((TextView) LL.findViewById(R.id.textViewBy)).setText(packInfos[position].maker);
            ((TextView) LL.findViewById(R.id.textViewPackDownloads)).setText("Downloads: " + packInfos[position].downloads);
            ((TextView) LL.findViewById(R.id.textViewPackAbout)).setText(packInfos[position].about);
            ((TextView) LL.findViewById(R.id.textViewRaters)).setText("Raters: " + packInfos[position].nr_ratings);
            ((TextView) LL.findViewById(R.id.textViewRating)).setText(packInfos[position].rating);

            // A numeric rating such as "3.5" is shown on the bar. Text that does not parse, such
            // as "n/a", throws and hides the bar, while the rating text stays visible.
            try {
                double rating = Double.parseDouble(packInfos[position].rating);
                ((RatingBar) LL.findViewById(R.id.ratingBar1)).setMax(10);
                ((RatingBar) LL.findViewById(R.id.ratingBar1)).setRating((float) rating);
            } catch (Exception e) {
                ((RatingBar) LL.findViewById(R.id.ratingBar1)).setVisibility(View.GONE);
            }
            ((RatingBar) LL.findViewById(R.id.ratingBar1)).setClickable(false);
            ((RatingBar) LL.findViewById(R.id.ratingBar1)).setFocusable(false);
            ((RatingBar) LL.findViewById(R.id.ratingBar1)).setIsIndicator(true);
            // In every case the bar is made indicator-only, so touching it does not change the
            // displayed rating.
            return LL;
        }
    }
}
