/*
 * Lists mentorships page by page in a ListView, appends each fetched page to a MentorshipAdapter,
 * and opens MentorshipActivity with the tapped entry's id. currentPage and loadedCount carry the
 * paging state between requests. The endless scroll listener loads the next page until currentPage
 * turns negative. The refresh button clears the paging state, the adapter and the listener, then
 * loads page 0 again. A 401 triggers one renewal per load, and a successful renewal stores the new
 * tokens and repeats the same page fetch.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.MentorshipAdapter;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.dialog.EndlessScrollListener;
import com.soltavia.apiarybook.mentorship.Mentorship;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;
import com.soltavia.apiarybook.util.AesCrypto;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.ArrayList;
import java.util.List;

public class MentorshipsActivity extends AppCompatActivity
{
    private TextView statusText;
    private Button refreshButton;
    private ListView listView;
    /**
     * Holds only the most recent page: each fetch replaces it with the response body, while the
     * adapter accumulates all pages.
     */
    private List<Mentorship> mentorships;
    private ArrayAdapter<Mentorship> adapter;
    /**
     * Zero-based page to request next; set to -1 once a short page marks the end of the list.
     */
    private int currentPage = 0;
    /**
     * Running total of entries appended since the last reset, shown in the status text.
     */
    private int loadedCount = 0;
    private AppPreferences session = null;
    /**
     * Cleared by loadMentorships, so each initial, refresh or scroll load can renew the token
     * once; set on the first 401.
     */
    private boolean tokenRenewed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mentorships);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        session = new AppPreferences(MentorshipsActivity.this);
        statusText = (TextView) findViewById(R.id.mentorships_list_error);
        refreshButton = (Button) findViewById(R.id.mentorships_refresh_button);
        refreshButton.setOnClickListener(view -> onRefreshClicked(view));
        mentorships = new ArrayList<Mentorship>();
        adapter = new MentorshipAdapter(this, R.layout.item_mentorship);
        listView = (ListView) findViewById(R.id.mentorships_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);
        // Loads page 0; later pages are requested through scrollListener.
        loadMentorships();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Casts the item at the tapped position to Mentorship and passes its id as the "id" extra. Any
     * exception, such as one from a null item, is swallowed, so the tap then does nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View item, int position, long id)
        {
            try
            {
                Mentorship mentor = (Mentorship) listView.getItemAtPosition(position);
                Intent intent = new Intent(MentorshipsActivity.this, MentorshipActivity.class);
                intent.putExtra("id", mentor.getId());
                startActivity(intent);
            }
            catch (Exception ex)
            {
            }
        }
    };

    /**
     * resetPaging calls this listener's reset after the list is emptied.
     */
    private EndlessScrollListener scrollListener = new EndlessScrollListener()
    {
        @Override
        public void onLoadMore()
        {
            // A negative page means the last page has already been loaded
            if (currentPage >= 0)
                loadMentorships();
        }
    };

    /**
     * Every page load starts here: it clears the renewal flag, sends a user without a stored email
     * to AccountActivity, and fetches only when a network is available. With no network, a short
     * connection toast is shown and the paging state is left unchanged.
     */
    private void loadMentorships()
    {
        try
        {
            tokenRenewed = false;
            if (session.getUserEmail().isEmpty())
                openScreen(AccountActivity.class);
            else if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
                fetchMentorships();
            else
            {
                Toast toast = Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        catch (Exception ex)
        {
            Log.e("MentorshipsActivity", ex.toString());
        }
    }

    /**
     * Disables refresh while a page is in flight and shows the loading text; resetLoadingState
     * undoes both.
     */
    private void setLoadingState() 
    {
        refreshButton.setEnabled(false);
        statusText.setText(getString(R.string.action_loading));
    }

    private void openScreen(Class screen)
    {
        Intent intent = new Intent(MentorshipsActivity.this, screen);
        startActivity(intent);
    }

    /**
     * Trades the stored refresh token for new tokens. On 200, all three values are stored before
     * fetchMentorships retries the same currentPage with the new access token. Exceptions,
     * including one from a null body, are only logged.
     */
    private void refreshAccessToken(String refreshToken)
    {
        ApiService apiService = new Retrofit.Builder()
                .baseUrl("https://backend.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService.class);
        Call<AuthToken> call = apiService.refreshToken("refresh_token", refreshToken);
        call.enqueue(new Callback<AuthToken>()
        {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response)
            {
                if (response.isSuccessful())
                {
                    if (response.code() == 200)
                    {
                        AuthToken token = response.body();
                        try
                        {
                            final String tokTemp = token.getAccessToken();
                            final String tokExp = token.getExpires();
                            final String refreshToken = token.getRefreshToken();
                            session.setAccessToken(tokTemp);
                            session.setAccessTokenExpires(tokExp);
                            session.setRefreshToken(refreshToken);
                            fetchMentorships();
                        }
                        catch (Exception ex)
                        {
                            Log.e("MentorshipsActivity", ex.toString());
                        }
                    }
                }
                else
                {
                    // A 400 also opens LoginActivity; the reset and error toast follow for every
                    // non-success code.
                    if (response.code() == 400)
                        openScreen(LoginActivity.class);
                    resetLoadingState();
                    Toast.makeText(MentorshipsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable throwable)
            {
                resetLoadingState();
                Toast.makeText(MentorshipsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Requests currentPage with the stored token. On 200 the status text is cleared first and then
     * rewritten with the count, so the count stays visible after loading ends.
     */
    private void fetchMentorships()
    {
        setLoadingState();
        String bearer = "Bearer " + session.getAccessToken();
        ApiService apiService = new Retrofit.Builder()
                .baseUrl("https://backend.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService.class);
        Call<List<Mentorship>> call = apiService.getMentorships(bearer, currentPage);
        call.enqueue(new Callback<List<Mentorship>>()
        {
            @Override
            public void onResponse(Call<List<Mentorship>> call, Response<List<Mentorship>> response)
            {
                if (response.isSuccessful())
                {
                    if (response.code() == 200)
                    {
                        resetLoadingState();
                        mentorships = response.body();
                        if (mentorships != null)
                        {
                            // A page with fewer than 10 entries is the last one
                            currentPage = (mentorships.size() < 10 ? -1 : currentPage + 1);
                            // Example: pages of 10 and then 7 entries move currentPage from 0 to 1
                            // to -1 and loadedCount from 0 to 10 to 17, so the status reads 17
                            // followed by the mentorship_no text.
                            loadedCount += mentorships.size();
                            // Zero only when the first page since a reset came back empty.
                            if (loadedCount == 0)
                                statusText.setText(getString(R.string.mentorship_zero));
                            else
                                statusText.setText(loadedCount + " " + getString(R.string.mentorship_no));
                            for (Mentorship mentor : mentorships)
                                adapter.add(mentor);
                            // Entries are added to the adapter one by one, so earlier pages stay
                            // in the list.
                            adapter.notifyDataSetChanged();
                        }
                    }
                } 
                else if (response.code() == 401 && !tokenRenewed)
                {
                    // Expired token: renew it with the refresh token or the stored credentials
                    tokenRenewed = true;
                    try
                    {
                        String refreshToken = session.getRefreshToken();
                        if (TextUtils.isEmpty(refreshToken))
                        {
                            String email = session.getUserEmail();
                            // The stored password is decrypted only for this login; a decrypt
                            // failure lands in the catch below and ends with the error toast.
                            String password = AesCrypto.decrypt(session.getUserPassword());
                            loginWithPassword(email, password);
                        }
                        else
                            refreshAccessToken(refreshToken);
                    }
                    catch (Exception ex)
                    {
                        Log.e("MentorshipsActivity", ex.toString());
                        resetLoadingState();
                        Toast.makeText(MentorshipsActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Reached for non-401 errors and for a 401 once this load's renewal was used.
                    // Paging state is left as it was, so the next load requests the same page
                    // again.
                    resetLoadingState();
                    Toast toast = Toast.makeText(MentorshipsActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

            @Override
            public void onFailure(Call<List<Mentorship>> call, Throwable throwable)
            {
                // A transport failure keeps currentPage, so the next scroll or load asks for the
                // same page.
                resetLoadingState();
                Toast toast = Toast.makeText(MentorshipsActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    private void resetLoadingState()
    {
        refreshButton.setEnabled(true);
        statusText.setText("");
    }

    /**
     * Returns to page 0 with an empty, redrawn list and resets the scroll listener.
     * onRefreshClicked calls it before loadMentorships so the first fetched page replaces the old
     * content.
     */
    private void resetPaging()
    {
        currentPage = 0;
        loadedCount = 0;
        adapter.clear();
        adapter.notifyDataSetChanged();
        scrollListener.reset();
    }

    private void onRefreshClicked(View view) 
    {
        resetPaging();
        loadMentorships();
    }
    
    /**
     * Password-grant counterpart of refreshAccessToken, used when no refresh token is stored. On
     * 200 it stores the returned tokens and retries fetchMentorships for the same page.
     */
    private void loginWithPassword(String email, String password)
    {
        ApiService apiService = new Retrofit.Builder()
                .baseUrl("https://backend.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService.class);
        Call<AuthToken> call = apiService.loginWithPassword("password", email, password);
        call.enqueue(new Callback<AuthToken>()
        {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response)
            {
                if (response.isSuccessful())
                {
                    if (response.code() == 200)
                    {
                        AuthToken token = response.body();
                        try
                        {
                            final String tokTemp = token.getAccessToken();
                            final String tokExp = token.getExpires();
                            final String refreshToken = token.getRefreshToken();
                            session.setAccessToken(tokTemp);
                            session.setAccessTokenExpires(tokExp);
                            session.setRefreshToken(refreshToken);
                            fetchMentorships();
                        }
                        catch (Exception ex)
                        {
                            Log.e("MentorshipsActivity", ex.toString());
                        }
                    }
                }
                else
                {
                    // As in refreshAccessToken, a 400 also opens LoginActivity.
                    if (response.code() == 400)
                        openScreen(LoginActivity.class);
                    resetLoadingState();
                    Toast.makeText(MentorshipsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable throwable)
            {
                // On a transport failure refresh is re-enabled and nothing is retried.
                resetLoadingState();
                Toast.makeText(MentorshipsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
