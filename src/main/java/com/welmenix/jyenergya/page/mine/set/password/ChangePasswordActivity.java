/*
 * Lets a signed-in user change their password. The three password fields are tied to the confirm
 * button. A click checks that the new and repeated entries match, then encrypts the old and new
 * pair as JSON and sends it in a PUT to the modifyPassword endpoint. The request runs
 * asynchronously on OkHttp, with a loading dialog shown before it is queued and hidden when it
 * fails or responds. Only a response body of exactly "true" counts as success: it stores and saves
 * the new password in DataCenter and closes the screen, and any other successful body is shown as
 * a toast.
 */
package com.welmenix.jyenergya.page.mine.set.password;

import android.view.View;
import android.widget.Button;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.manager.InputTextManager;
import com.welmenix.jyenergya.model.input.PasswordModel;
import com.welmenix.jyenergya.util.AESUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hjq.toast.Toaster;
import com.hjq.widget.view.PasswordEditText;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ChangePasswordActivity extends AppActivity {

  PasswordEditText old_password, new_password, again_password;
  Button okButton;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_change_password;
  }

  @Override
  protected void initView() {
    old_password = findViewById(R.id.old_password);
    new_password = findViewById(R.id.new_password);
    again_password = findViewById(R.id.again_password);
    okButton = findViewById(R.id.okButton);
    InputTextManager.with(this)
        .addView(old_password)
        .addView(new_password)
        .addView(again_password)
        .setMain(okButton)
        .build();
    setOnClickListener(R.id.okButton);
  }

  @Override
  protected void initData() {
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.okButton) {
      // Only the new and repeated entries are compared here, and the old password is never checked
      // locally. For example, "abc1" against "abc2" shows the password_differ toast and sends
      // nothing.
      if (!again_password.getText().toString().equals(new_password.getText().toString())) {
        Toaster.show(R.string.password_differ);
      } else {
        PasswordModel passwordModel = new PasswordModel();
        passwordModel.setOld(old_password.getText().toString());
        passwordModel.setXXXX_New(new_password.getText().toString());
        // Gson writes the new password under the key XXXX_New, and this text replace turns that
        // key into "new" in the outgoing JSON.
        String json = new Gson().toJson(passwordModel)
            .replace("XXXX_New", "new");

        OkHttpClient client = new OkHttpClient();
        String aesInfo = null;

        try {
          // Only the encrypted form of the JSON is sent, wrapped as the single "info" property. If
          // encryption throws, the RuntimeException ends the click before the dialog is shown or a
          // request is built.
          aesInfo = AESUtil.encryptAES(json);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("info", aesInfo);
        // 创建RequestBody对象
        MediaType mediaType = MediaType.get("application/json; charset=utf-8");
        RequestBody requestBody =
            RequestBody.create(mediaType, new Gson().toJson(jsonObject));
        showDialog();

        String url = HttpUrl.parse(AppConfig.getHostUrl() + "user/modifyPassword").newBuilder()
            .build().toString();
        // The bearer token is read from DataCenter at the moment of the click, so it is whatever
        // token is stored at that point.
        Request requestPut = new Request.Builder().url(url)
            .put(requestBody)
            .header("Authorization", "Bearer " + DataCenter.accessToken)
            .header("Content-Type", "application/json; charset=utf-8")
            .build();

        client.newCall(requestPut).enqueue(new Callback() {
          public void onFailure(Call call, IOException e) {
            hideDialog();
          }

          public void onResponse(Call call, Response response) throws IOException {
            hideDialog();
            if (response != null && response.isSuccessful()) {
              // 处理响应数据
              String responseData = response.body()
                  .string();
              // The body must equal "true" exactly. Anything else, such as "false" or an error
              // message, becomes the toast text.
              if (responseData.equals("true")) {
                // again_password is stored, which is the same text as new_password because of the
                // match check above.
                DataCenter.password = again_password.getText().toString();
                DataCenter.save();
                System.out.println(responseData);
                Toaster.show(R.string.password_change_success);
                finish();
              } else {
                Toaster.show(responseData);
              }
            }
          }
        });
      }
    }
  }
}
