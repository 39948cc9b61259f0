package com.soltavia.apiarybook.notifications;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class PushRegistrar {
    private Context context;

    public PushRegistrar(Context c){
        context = c;
    }

    private void uploadToken(String token){
        // A new TokenUploader is made for each token, so its pending token and session store
        // belong to this call only.
        TokenUploader service = new TokenUploader(context);
        service.uploadToken(token);
    }

    public void register(){
        // Get the token and upload to cloud
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {

                        // When the task failed, only a warning is logged; no token is uploaded
                        // and nothing retries.
                        if (!task.isSuccessful()) {
                            Log.w("MessagingToken", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        // Log
                        Log.d("MessagingToken", token);

                        uploadToken(token);
                    }
                });
    }
}
