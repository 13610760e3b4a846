/*
 * Lists the available characters. The manager's character list is built on creation and freed on
 * destroy, and an adapter reads every row from it. A background task downloads the XML character
 * list, hands its root element to the manager, and then shows the list and notifies the registered
 * observers, or shows a failure message. Each later resume refreshes the states and notifies the
 * observers again, so changes made on the info screen appear. A tap opens CharacterInfoActivity
 * for that row, and a long press sends a Life event to the engine's state handler.
 */
package com.norlaren.android.advisor.character;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.activity.BaseActivity;
import com.norlaren.android.advisor.character.data.CharacterData;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.states.StateSwitchTrigger;
import com.norlaren.android.advisor.utils.Log;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class describes adapter for list of characters.
 */
public class CharacterListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    private static final String TAG = "CharacterListActivity";

    private ListView            listCharacters;
    private LinearLayout        progressLayout;
    private ProgressBar         progressBar;
    private TextView            textProgress;
    /**
     * Becomes true only after a successful load, so onResume skips refreshing while the list is
     * still empty or failed to load.
     */
    private boolean             isUpdatedOk = false;
    /**
     * Observers that the ListView registers through the adapter; the activity calls them directly
     * to redraw, since the adapter has no notify method of its own.
     */
    private List<DataSetObserver> dataSetObservers;
    private CharacterManager     characterManager;

    public CharacterListActivity()
    {
        super();
        dataSetObservers = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Built before super.onCreate and released in onDestroy, so the manager's list lives
        // exactly as long as this activity.
        characterManager = CharacterManager.getInstance(this);
        characterManager.createCharacterDataList();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_character_list);
        progressLayout = (LinearLayout) findViewById(R.id.layoutLoading);
        listCharacters = (ListView) findViewById(R.id.listCharacters);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        textProgress = (TextView) findViewById(R.id.textProgress);
        listCharacters.setAdapter(new CharactersAdapter());
        listCharacters.setOnItemClickListener(this);
        listCharacters.setOnItemLongClickListener(this);

        new CharactersLoaderTask().execute();
    }

    @Override
    protected void onDestroy()
    {
        characterManager.destroyCharacterDataList();
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        // On the first resume the load hasn't finished yet, so the loader task's onPostExecute
        // sends the first notification instead.
        if (isUpdatedOk)
        {
            characterManager.updateCharacterListStates();
            for (DataSetObserver observer : dataSetObservers)
            {
                observer.onChanged();
            }
        }

        super.onResume();
    }

    /**
     * The list's adapter, a class of its own: as the activity's own interface, ListAdapter's
     * getAutofillOptions() clashes with ContextWrapper's.
     */
    private class CharactersAdapter implements ListAdapter
    {
        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
            dataSetObservers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            dataSetObservers.remove(observer);
        }

        @Override
        public int getCount()
        {
            return characterManager.getCharacterDataCount();
        }

        @Override
        public Object getItem(int position)
        {
            return characterManager.getCharacterData(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are not used; clicks look up the character by position in the manager.
            return 0;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // convertView is not reused: each call asks the character data for a new row view.
            return characterManager.getCharacterData(position).getView(parent, getLayoutInflater());
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public boolean isEmpty()
        {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long itemId)
    {
        // The list index is the manager's position, the same one getItem uses.
        CharacterData character = characterManager.getCharacterData(index);
        Intent intent = new Intent(getApplicationContext(), CharacterInfoActivity.class);
        intent.putExtra(CharacterInfoActivity.ITEM_UID, character.getUid());
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long itemId)
    {
        Log.d("DEBUG", "Debug life animation");
        // Returning true consumes the long press, so no item click follows it.
        EngineService.getInstance().getStateHandler().onEvent(StateSwitchTrigger.Life, 0);
        return true;
    }

    class CharactersLoaderTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                URL url = new URL(CharacterManager.getCharactersListUrl());
                long loadingTimeStart = System.currentTimeMillis();
                Log.d(TAG, "Opening: " + url);
                URLConnection connection = url.openConnection();
                // Connecting and reading each give up after 5000 ms, after which the task reports
                // failure.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
                Document document = docBuilder.parse(inputStream);
                Element xmlRoot = document.getDocumentElement();
                inputStream.close();
                long loadingTimeResult = System.currentTimeMillis() - loadingTimeStart;
                Log.d(TAG, "Downloaded in " + loadingTimeResult + " ms");
                // Runs on the background thread with the activity as context, before onPostExecute
                // shows the list.
                characterManager.loadCharactersList(xmlRoot, CharacterListActivity.this);
                return true;
            }
            catch (SocketTimeoutException | UnknownHostException e)
            {
                Log.w(TAG, "Network exception: " + e);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the UI thread; the loading indicator is hidden whether the load worked or
            // not.
            progressLayout.setVisibility(View.GONE);
            if (result == false)
            {
                textProgress.setText(R.string.characters_list_failed);
                textProgress.setVisibility(View.VISIBLE);
            }
            else
            {
                listCharacters.setVisibility(View.VISIBLE);
                for (DataSetObserver observer : dataSetObservers)
                {
                    observer.onChanged();
                }
                isUpdatedOk = true;
            }
        }
    }
}
