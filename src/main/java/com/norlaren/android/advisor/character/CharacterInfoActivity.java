/*
 * Shows one character's icon, description and download size, looked up by the uid passed in the
 * intent. The character's state decides which of the status text, download panel, progress panel
 * and select button are shown. The download button starts a DownloadTask, which reports back
 * through onDownloadResult. The select button asks the engine service to switch to this character
 * and closes the screen. While a download runs, onStop cancels it and the back key asks for
 * confirmation first.
 */
package com.norlaren.android.advisor.character;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.activity.BaseActivity;
import com.norlaren.android.advisor.character.data.CharacterData;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.utils.Log;

/**
 * This class controls selected character details, download, and install actions.
 */
public class CharacterInfoActivity extends BaseActivity implements View.OnClickListener,
        DownloadTask.IDownloadTaskResultListener
{
    /**
     * Intent extra key for the character uid; CharacterListActivity fills it when opening this
     * screen.
     */
    public static final String ITEM_UID = "com.advisor.bundles.char_uid";

    private static final String TAG = "CharacterInfoActivity";
    private CharacterData         character;
    private IDownloadable         downloadable;
    private DownloadTask          downloadTask;
    private ProgressBar           progressBar;
    private TextView              textProgressPercent;
    private TextView              textProgressSize;
    private Button                buttonDownload;
    private Button                buttonSelect;
    private TextView              textSize;
    private TextView              textStatus;
    private View                  layoutDownload;
    private View                  layoutProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String itemUid = getIntent().getStringExtra(ITEM_UID);
        // Without a uid, or with one the manager doesn't know, the screen closes before any view
        // is set up.
        if (itemUid == null)
        {
            Log.w(TAG, "Failed to open w/o item uid");
            finish();
            return;
        }
        character = CharacterManager.getInstance(this).getCharacterData(itemUid);
        if (character == null)
        {
            Log.w(TAG, "Failed to open, invalid item uid: " + itemUid);
            finish();
            return;
        }

        setContentView(R.layout.activity_character_info);

        ImageView imageIcon = (ImageView) findViewById(R.id.imageIcon);
        TextView textComment = (TextView) findViewById(R.id.textComment);
        textSize = (TextView) findViewById(R.id.textSize);
        textStatus = (TextView) findViewById(R.id.textAlreadySet);
        textProgressPercent = (TextView) findViewById(R.id.textProgressPercent);
        textProgressSize = (TextView) findViewById(R.id.textProgressSize);
        layoutDownload = findViewById(R.id.layoutDownload);
        layoutProgress = findViewById(R.id.layoutProgress);
        buttonDownload = (Button) findViewById(R.id.buttonDownload);
        buttonSelect = (Button) findViewById(R.id.buttonSelect);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        imageIcon.setImageBitmap(character.getIcon());
        textComment.setText(character.getDescription());
        setTitle(character.getName());
        // Only downloadable characters get a size line and a downloadable reference. The size is
        // truncated to whole kilobytes, so 1536 bytes shows as 1.
        if (character instanceof IDownloadable)
        {
            downloadable = (IDownloadable) character;
            int kilobytes = downloadable.getSize() / 1024;
            textSize.setText(getString(R.string.charinfo_size, kilobytes));
        }

        updateState();

        buttonSelect.setOnClickListener(this);
        buttonDownload.setOnClickListener(this);
    }

    /**
     * Maps the state to visible views: 0 shows the "selected" status, 1 shows the select button, 2
     * shows the download panel, 3 shows the "outdated" status together with the download panel,
     * and 4 shows the progress panel. Any other value hides all four.
     */
    public void updateState()
    {
        boolean isStatus = false;
        boolean isDownload = false;
        boolean isSelect = false;
        boolean isProgress = false;

        switch (character.getState())
        {
            case 0:
                isStatus = true;
                textStatus.setText(R.string.character_selected);
                break;

            case 1:
                isSelect = true;
                break;

            case 2:
                isDownload = true;
                break;

            case 3:
                isStatus = true;
                isDownload = true;
                textStatus.setText(R.string.character_outdated);
                break;

            case 4:
                isProgress = true;
                break;
        }

        textStatus.setVisibility(isStatus ? View.VISIBLE : View.GONE);
        layoutDownload.setVisibility(isDownload ? View.VISIBLE : View.GONE);
        layoutProgress.setVisibility(isProgress ? View.VISIBLE : View.GONE);
        buttonSelect.setVisibility(isSelect ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.buttonDownload:
                // The state is set to 4 before the task starts, so the progress panel replaces the
                // download button at once. The task gets the progress views to update, and this
                // activity as its result listener.
                character.setState(4);
                updateState();
                downloadTask = new DownloadTask(downloadable, textProgressPercent, textProgressSize, progressBar, this, this);
                downloadTask.execute();
                break;

            case R.id.buttonSelect:
                setUp();
                break;
        }
    }

    public void setUp()
    {
        AdvisorApplication application = (AdvisorApplication) getApplication();
        application.sendEvent("settings", "char_change");

        // tryCreate runs before getInstance so a stopped service can be started. If there is still
        // no instance, the selection is skipped, but the screen still closes.
        EngineService.tryCreate(getApplicationContext());
        EngineService service = EngineService.getInstance();
        if (service != null)
        {
            CharacterManager.getInstance(getApplicationContext()).
                    selectCharacter(character.getUid(), service);
        }
        finish();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Cancels a running download when the screen is no longer visible; the field is cleared
        // only by onDownloadResult or by a confirmed back press.
        if (downloadTask != null)
        {
            downloadTask.cancel();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateState();
    }

    @Override
    public void onBackPressed()
    {
        // A non-null task means a download is in progress, so leaving needs confirmation; choosing
        // "no" only closes the dialog.
        if (downloadTask == null)
        {
            super.onBackPressed();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.download_cancel_prompt);
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(android.R.string.yes, (dialog, which) ->
            {
                downloadTask.cancel();
                downloadTask = null;
                super.onBackPressed();
            });
            builder.create().show();
        }
    }

    @Override
    public void onDownloadResult(int result)
    {
        // Cleared first, so later back presses leave without a prompt.
        downloadTask = null;
        if (result == 0) // everything is OK
        {
            updateState();
        }
        else
        {
            int messageId;
            switch (result)
            {
                // Result 2 shows the network error message, 3 the no-space message, and any other
                // failure the common error message.
                case 2:
                    messageId = R.string.download_error_network;
                    break;

                case 3:
                {
                    messageId = R.string.download_error_nospace;
                    break;
                }
                // A cancelled download shows only a short toast and keeps the state unchanged.
                case 4:
                    Toast.makeText(getApplicationContext(), R.string.download_cancel_title, Toast.LENGTH_SHORT).show();
                    // The screen may be back already, still showing the progress.
                    updateState();
                    return;

                default:
                    messageId = R.string.download_error_common;
            }

            // On a failure the state goes back to 2, so the download button is offered again below
            // the error dialog.
            character.setState(2);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.download_error_title);
            builder.setMessage(messageId);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();

            updateState();
        }
    }
}
