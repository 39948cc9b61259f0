package com.soltavia.apiarybook.notifications;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import d.c.a.c.l.d_2;
import d.c.a.c.l.i_2;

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
        FirebaseMessaging.g().i()
                .b(new d_2<String>() {
                    @Override
                    public void a(i_2<String> task) {

                        // When task.p() is false, only a warning is logged; no token is uploaded
                        // and nothing retries.
                        if (!task.p()) {
                            Log.w("MessagingToken", "Fetching FCM registration token failed", task.k());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.l();
                        // Log
                        Log.d("MessagingToken", token);

                        uploadToken(token);
                    }
                });
    }
}
