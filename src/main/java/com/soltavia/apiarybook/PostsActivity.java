/*
 * Shows a paged list of community posts and lets the user open the compose screen or message a
 * post's author. checkAndLoad checks for a stored email and a network connection before each page
 * load. loadPosts fetches the page at nextPageIndex with a bearer token and appends the results to
 * the adapter. The endless scroll listener asks for the next page until a short page sets
 * nextPageIndex to -1. A first 401 per load goes through refreshToken or loginWithPassword, whose
 * success callbacks store the new tokens and call loadPosts again. errorText serves as both the
 * loading label and the post count.
 */
package com.soltavia.apiarybook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.PostAdapter;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.community.model.Post;
import com.soltavia.apiarybook.dialog.EndlessScrollListener;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.ArrayList;
import java.util.List;

/*
 * Activity that allows community posting and reading
 */
public class PostsActivity extends AppCompatActivity
{

    private ListView listView;
    /**
     * Holds every post shown so far. Each page is appended and nothing is ever removed.
     */
    private ArrayAdapter<Post> adapter;
    private Button addButton;
    private TextView errorText;

    /**
     * Zero-based page to request next. It becomes -1 after a page with fewer than 10 posts, which
     * stops further scroll loads.
     */
    private int nextPageIndex = 0;
    /**
     * Running total of posts received across all pages, shown in errorText after each page.
     */
    private int loadedCount = 0;
    private AppPreferences accountStore = null;
    /**
     * Starts as an empty list, then holds only the most recent page body. The full list lives in
     * the adapter.
     */
    private List<Post> posts;
    /**
     * Allows one token renewal per page load. checkAndLoad clears it and the first 401 sets it.
     */
    private boolean tokenRenewed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posts);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        accountStore = new AppPreferences(this);

        errorText = (TextView) findViewById(R.id.posts_list_error);
        addButton = (Button) findViewById(R.id.posts_add_button);
        addButton.setOnClickListener(view -> onAddClicked(view));

        posts = new ArrayList<>();
        // Filled only by loadPosts; the list starts empty.
        adapter = new PostAdapter(this, R.layout.item_post);
        listView = (ListView) findViewById(R.id.posts_listView);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);

        // Load the first page
        checkAndLoad();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Launches message window for this practice/post record
    public void requestMessage(View view)
    {
        Post post = (Post) view.getTag();
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("participantid", post.getParticipantId());
        startActivity(intent);
    }

    // Loads the next page while more pages remain
    private EndlessScrollListener scrollListener = new EndlessScrollListener()
    {
        @Override
        public void onLoadMore()
        {
            // For example, pages of 10, 10 and 4 posts request indexes 0, 1 and 2, then set the
            // index to -1, after which scrolling loads nothing.
            if (nextPageIndex >= 0)
            {
                checkAndLoad();
            }
        }
    };

    private void openActivity(Class toOpen)
    {
        Intent intent = new Intent(this, toOpen);
        startActivity(intent);
    }

    /**
     * Renews the access token with the refresh_token grant. On a 200 it stores the returned tokens
     * and reloads the same page; on an error it clears the loading state.
     */
    private void refreshToken(String refreshToken)
    {
        String baseUrl = "https://web.hivelog.example/";

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);

        String grantType = "refresh_token";
        service.refreshToken(grantType, refreshToken).enqueue(new Callback<AuthToken>()
        {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response)
            {
                if (response.isSuccessful())
                {
                    int statusCode = response.code();
                    if (statusCode == 200)
                    {
                        AuthToken authToken = response.body();

                        try
                        {
                            String accessToken = authToken.getAccessToken();
                            String tokenExpires = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();

                            // Update the app-level store with the values returned
                            accountStore.setAccessToken(accessToken);
                            accountStore.setAccessTokenExpires(tokenExpires);
                            accountStore.setRefreshToken(refreshToken);

                            // Retry call once token updated
                            loadPosts();
                        } catch (Exception ex)
                        {
                            Log.e("PostsActivity", ex.toString());
                        }
                    }
                } else
                {
                    int statusCode = response.code();
                    if (statusCode == 400)
                    {
                        openActivity(LoginActivity.class);
                    }
                    hideProgress();
                    Toast.makeText(PostsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable throwable)
            {
                hideProgress();
                Toast.makeText(PostsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches one page and appends it. showProgress runs first, and hideProgress runs on each
     * outcome except a first 401, which is left to the token callbacks.
     */
    private void loadPosts()
    {
        final Activity activity = this;
        showProgress();

        // Add in account info and call webservice
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivelog.example/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);

        // The token is read at call time, so a retry uses the token that the renewal just stored.
        String bear = "Bearer " + accountStore.getAccessToken();

        Call<List<Post>> postsCall = service.getPosts(bear, nextPageIndex);
        postsCall.enqueue(new Callback<List<Post>>()
        {
            @Override
            public void onResponse(Call<List<Post>> call, Response<List<Post>> response)
            {
                if (response.isSuccessful())
                {
                    int responseCode = response.code();
                    if (responseCode == 200)
                    {
                        // hideProgress clears errorText, so it must run before the count text is
                        // set below; the reverse order would wipe the count.
                        hideProgress();
                        posts = response.body();
                        if (posts != null)
                        {
                            // The page size is 10. A full page moves the index from 0 to 1, while
                            // a shorter page, including an empty one, marks the end with -1.
                            nextPageIndex = (posts.size() < 10 ? -1 : nextPageIndex + 1);
                            loadedCount += posts.size();
                            // The count stays zero only while every page so far was empty.
                            // Otherwise the total is shown, for example 10 + 4 gives "14 "
                            // followed by the label.
                            if (loadedCount == 0)
                            {
                                String msg = getString(R.string.practices_zero);
                                errorText.setText(msg);
                            } else
                            {
                                String msg = String.valueOf(loadedCount) + " " + getString(R.string.practices_no);
                                errorText.setText(msg);
                            }

                            for (Post item : posts)
                            {
                                adapter.add(item);
                            }

                            // Redraws the list once after all the rows from this page have been
                            // added.
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else
                {
                    int statusCode = response.code();
                    // A first 401 renews the token. The token callbacks then call loadPosts again
                    // with the same nextPageIndex, since it only advances after a 200.
                    if (statusCode == 401 && !tokenRenewed)
                    {
                        tokenRenewed = true;
                        try
                        {
                            // Refresh the token by trying to retrieve it using token or username/pass
                            String refreshToken = accountStore.getRefreshToken();
                            // Prefers the refresh token. It falls back to the stored email and the
                            // decrypted password when TextUtils.isEmpty reports the refresh token
                            // as null or empty.
                            if (TextUtils.isEmpty(refreshToken))
                            {
                                String user = accountStore.getUserEmail();
                                String pass = accountStore.getUserPassword();
                                String password = AesCrypto.decrypt(pass);
                                loginWithPassword(user, password);
                            } else
                            {
                                refreshToken(refreshToken);
                            }
                        } catch (Exception ex)
                        {
                            Log.e("PostsActivity", ex.toString());
                            hideProgress();
                            Toast.makeText(PostsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Any other status, or a 401 again after the renewal, clears the loading state
                    // here. A first 401 leaves that to the token callbacks.
                    else
                    {
                        hideProgress();
                        Toast.makeText(PostsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Post>> call, Throwable t)
            {
                hideProgress();
                // Uses the captured activity as the toast context and re-enables the add button.
                Toast.makeText(activity, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Create post button clicked
    private void onAddClicked(View view)
    {
        // Opens the compose screen; posts sent from there are not added to this list until it
        // loads again.
        openActivity(PostActivity.class);
    }

    // Calls OAuth service to request token
    private void loginWithPassword(String user, String pass)
    {
        String baseUrl = "https://web.hivelog.example/";

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);

        String grantType = "password";

        service.loginWithPassword(grantType, user, pass).enqueue(new Callback<AuthToken>()
        {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response)
            {
                if (response.isSuccessful())
                {
                    int statusCode = response.code();
                    if (statusCode == 200)
                    {
                        AuthToken authToken = response.body();
                        try
                        {
                            String token = authToken.getAccessToken();
                            String tokenExpires = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();

                            // Update the app-level store with the values returned
                            accountStore.setAccessToken(token);
                            accountStore.setAccessTokenExpires(tokenExpires);
                            accountStore.setRefreshToken(refreshToken);

                            // Retry load now that we have a good token
                            loadPosts();
                        } catch (Exception ex)
                        {
                            Log.e("PostsActivity", ex.toString());
                        }
                    }
                } else
                {
                    int statusCode = response.code();
                    if (statusCode == 400)
                    {
                        openActivity(LoginActivity.class);
                    }
                    hideProgress();
                    Toast.makeText(PostsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable throwable)
            {
                hideProgress();
                Toast.makeText(PostsActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called for the first page and for each later page. Any exception from the checks or from
     * starting the load is logged and the list is left unchanged.
     */
    private void checkAndLoad()
    {
        try
        {
            if (accountStore.getUserEmail().isEmpty())
            {
                openActivity(AccountActivity.class);
            } else
            {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
                {
                    // Each page load gets its own single renewal.
                    tokenRenewed = false;
                    loadPosts();
                } else
                {
                    Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex)
        {
            Log.e("PostsActivity", ex.toString());
        }
    }

    private void showProgress()
    {
        // While a load is running, the add button is disabled and errorText shows the loading
        // string; hideProgress reverses both.
        addButton.setEnabled(false);
        errorText.setText(getString(R.string.action_loading));
    }

    private void hideProgress()
    {
        addButton.setEnabled(true);
        errorText.setText("");
    }
}
