/*
 * Lets the signed-in user edit the name, phone number and profile photo stored in the local
 * Account, and sends those changes to the server. initControls fills the form from
 * appManager.getAccount(). attemptUpdate validates the fields and then picks one server call. A
 * photo upload or photo delete runs first and calls updateProfile afterwards when the name or
 * phone also changed; otherwise updateProfile runs alone. Each call sets task_running and dims the
 * form until its callback, which saves the Account, rewrites matching Warning rows and ends the
 * activity through sendActivityResult. Photos come from the camera or the gallery through
 * onActivityResult, which crops and scales them before upload.
 */
package com.renlelia.app.controller.content.profile;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.activeandroid.Cache;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnCallback;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller._library.util.CircleImageView;
import com.renlelia.app.controller._library.util.ConnectionUtil;
import com.renlelia.app.controller._library.util.DialogUtil;
import com.renlelia.app.controller._library.util.DrawableUtil;
import com.renlelia.app.controller.app.App;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.model.localDB.Account;
import com.renlelia.app.model.localDB.Warning;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * appManager must be injected before initControls runs, which is why onCreate injects first. The
 * fields mUserName, mPhone, photoChanged and mProfileBitmap carry the edited state from the UI
 * into the network calls and their callbacks.
 */
public class ProfileActivity extends AppCompatActivity {

    static {//habilitar vector drawables desde recursos
        // Runs once when the class loads, before any instance inflates its layout, so vector
        // drawables referenced from resources render through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Tag de clase.
     */
    public static final String TAG = ProfileActivity.class.getSimpleName();

    /**
     * constante para codigo de solicitud de permiso. Debido a que la API para la versión de Android 'Marshmallow'(>= 23), requiere el permiso para realizar operaciones en tiempo de ejecución.
     */
    private static final int REQUEST_CAMERA_WRITE_READ_EXTERNAL_STORAGE = 0;
    /**
     * These are request codes for startActivityForResult. onActivityResult tells a camera result
     * from a gallery result by these values, so they must stay distinct from each other.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    /**
     * Set by ProfileActivity$$InjectAdapter when onCreate calls App.inject, and null before that
     * call.
     */
    @Inject public AppManager appManager;
    /**
     * True while a server call is in flight. While it is set, attemptUpdate returns early and
     * onBackPressed does nothing. Each callback clears it before handling the result.
     */
    public boolean task_running = false;
    private Toolbar toolbar;
    //Controles UI
    private EditText mUserNameET;
    private EditText mPhoneET;
    private CircleImageView mProfilePhotoCIV;
    private ImageButton mSelect_photoIB, mDelete_photoIB;
    private Button mUpdateProfileBT;
    private View mProgressView;
    private View mProfileView;
    //datos a actualizar
    private String mUserName, mPhone;
    //para el photo
    private boolean photoChanged = false;
    /**
     * Content URI the camera app writes its picture to. selectImage sets it before launching the
     * camera, and onActivityResult reads it back for REQUEST_CAMERA.
     */
    private Uri mImageUri;
    /**
     * Cropped and scaled picture waiting to be uploaded. attemptUpdate treats a null value with
     * photoChanged set as a request to delete the photo on the server.
     */
    private Bitmap mProfileBitmap;

    /**
     * Injection must come before initControls, because initControls reads appManager.getAccount()
     * to fill the form.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App) getApplication()).inject(this);
        setContentView(R.layout.activity_profile);
        //Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setSubtitle(getResources().getString(R.string.title_profile));
        //activar bt back
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initControls();
    }

    /**
     * The Up button goes straight to the superclass back handling, so it skips this class's
     * onBackPressed override, including its keyboard hiding and its task_running guard.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While a request is running the press is swallowed, so the activity cannot close before its
     * callback has saved the Account.
     */
    @Override public void onBackPressed() {
        hideSoftInput();
        if (!task_running) {//cancelamos el onback si se esta ejecutando una tarea
            super.onBackPressed();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Paired with App.activityPaused in onPause, so App sees this screen as resumed only
        // between those two calls.
        App.activityResumed();
    }

    @Override protected void onPause() {
        App.activityPaused();
        super.onPause();
    }

    /**
     * Binds every view and fills it from the stored Account. The delete-photo listener refers to
     * mProfilePhotoCIV, which is assigned further down. That works because a click can only arrive
     * after this method has returned.
     */
    private void initControls() {
        //BOTON QUITAR ACTUAL IMAGEN DEL PERFIL
        mDelete_photoIB = (ImageButton) findViewById(R.id.delete_photoIB);
        mDelete_photoIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//borrar imagen
                // Deleting only marks the change locally. The server photo is removed later, when
                // attemptUpdate sees photoChanged set with a null mProfileBitmap.
                photoChanged = true;
                mDelete_photoIB.setVisibility(View.GONE);
                mProfilePhotoCIV.setImageResource(R.drawable.default_user_image);//pongo la imagen por defecto
                mProfileBitmap = null;
            }
        });
        //FOTO DEL PERFIL
        mProfilePhotoCIV = (CircleImageView) findViewById(R.id.profilePhotoCIV);
        mProfilePhotoCIV.setBorderWidth(4);
        mProfilePhotoCIV.setBorderColor(ContextCompat.getColor(ProfileActivity.this, R.color.accent));
        //asignamos la imagen del perfil, si tiene
        if (appManager.getAccount().getPhoto_url() != null && !appManager.getAccount().getPhoto_url().isEmpty()) {
            mDelete_photoIB.setVisibility(View.VISIBLE);
            // The stored photo_url is appended to the R.string.url_uploads prefix to form the
            // download URL. The image then loads in the background while the delete button is
            // already shown.
            String url = getString(R.string.url_uploads) + appManager.getAccount().getPhoto_url();
            new DownloadProfileImage(ProfileActivity.this, mProfilePhotoCIV).execute(url);//cargamos imagen desde la web
        }
        else {
            mDelete_photoIB.setVisibility(View.GONE);//OCULTO LA OPCION DE CANCELAR IMAGEN, NO HAY YA IMAGEN
            mProfilePhotoCIV.setImageResource(R.drawable.default_user_image);
        }
        //BOTON ACTUALIZAR PERFIL
        mUpdateProfileBT = (Button) findViewById(R.id.update_profileBT);
        mUpdateProfileBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptUpdate();//update
            }
        });
        //BOTON SELCCIONAR IMAGEN FORO
        mSelect_photoIB = (ImageButton) findViewById(R.id.select_photoIB);
        // Both dialogs lead to selectImage and differ only in their message. A photo_url that is
        // an empty string rather than null matches neither branch, so in that case the tap opens
        // nothing.
        mSelect_photoIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //comprobar si ya tenia foto
                if (appManager.getAccount().getPhoto_url() != null && !appManager.getAccount().getPhoto_url().isEmpty()) {//ya tenia imagen en su perfil, preguntar por cambiar su imagen del perfil
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                    builder.setTitle(getString(R.string.text_edit_profile_photo_title))
                            .setMessage(getString(R.string.text_edit_profile_photo_message))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {//click en 'Aceptar'
                                    selectImage();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {//click en 'Cancelar'
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
                else if (appManager.getAccount().getPhoto_url() == null) {// debe cambiar o poner su foto, preguntar por su nueva imagen del perfil
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                    builder.setTitle(getString(R.string.text_edit_profile_photo_title))
                            .setMessage(getString(R.string.text_new_profile_photo_message))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {//click en 'Aceptar'
                                    selectImage();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {//click en 'Cancelar'
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        });
        ((TextView) findViewById(R.id.emailTV)).setText(appManager.getAccount().getEmail());
        //NOMBRE DE USUARIO
        mUserNameET = (EditText) findViewById(R.id.user_nameET);
        // mUserName starts as the stored name. attemptUpdate overwrites it with the trimmed field
        // text before any comparison.
        mUserName = appManager.getAccount().getUserName();
        mUserNameET.setText(mUserName);
        if (mUserName != null && mUserName.length() > 0) {//COLOCO EL CURSOR AL FINAL DEL TEXTO
            mUserNameET.setSelection(mUserName.length());
        }
        //NUMERO DE TELEFONO
        mPhoneET = (EditText) findViewById(R.id.phone_numberET);
        // When the Account has no phone, mPhone stays null until attemptUpdate reads the field.
        if (appManager.getAccount().getPhone() != null) {
            mPhone = appManager.getAccount().getPhone();
            mPhoneET.setText(mPhone);
        }
        mProgressView = findViewById(R.id.profilePB);
        mProfileView = findViewById(R.id.profileRL);
    }

    /**
     * Validates the form, then chooses the server call. Example: the name and phone are unchanged
     * and a new camera photo was picked, so photoChanged is true and mProfileBitmap is non-null.
     * uploadProfilePhotoBitmap runs and, finding no other changes, finishes the activity. If the
     * name had also changed, the upload callback calls updateProfile afterwards, so the photo and
     * the profile data go out as two requests in that order.
     */
    private void attemptUpdate() {
        hideSoftInput();
        // Stops a second tap from starting another request while one is still pending.
        if (task_running) {
            return;
        }
        //RESETEAMOS ERRORES
        mUserNameET.setError(null);
        mPhoneET.setError(null);
        //obtenemos valores
        mUserName = mUserNameET.getText().toString().trim();
        mPhone = mPhoneET.getText().toString().trim();
        //COMPROBAR TODOS LOS CAMPOS
        View focusView = null;
        boolean cancel = false;
        // SI EXISTE UN NUMERO DE TELEFONO ENTONCES COMPROBAR EL FORMATO,SINO OK, PORQUE PUEDE OPTAR POR OTRO METODO DE ALERTA, UNA NOTIFICACION PUSH
        if (!TextUtils.isEmpty(mPhone) && !isPhoneValid(mPhone)) {
            mPhoneET.setError(getString(R.string.error_invalid_phone));
            focusView = mPhoneET;
            cancel = true;
        }
        // leer NOMBRE
        if (TextUtils.isEmpty(mUserName)) {
            mUserNameET.setError(getString(R.string.error_field_required));//CAMPO OBLIGATORIO
            focusView = mUserNameET;
            cancel = true;
        }
        if (cancel) {
            // ALGO A FALLADO, Y SE HA MOSTRADO EL ERROR EN LA INTERFAZ DE USUARIO
            focusView.requestFocus();
        }
        else {//call to Web API
            // Plain String equals against the stored values; a null stored phone counts as an
            // empty field.
            if (mUserName.equals(appManager.getAccount().getUserName())
                    && mPhone.equals(StringUtils.defaultString(appManager.getAccount().getPhone()))
                    && !photoChanged) //no hay cambios en su perfil, avisar
                Toast.makeText(Cache.getContext(), getString(R.string.text_no_changes), Toast.LENGTH_SHORT).show();
            else {//si hay cambios en su photo
                // Photo work goes first. The photo callbacks call updateProfile themselves when
                // the name or phone also differ, so that call is not made here.
                if (photoChanged) {
                    //EN EL SERVIDOR ACTUALICE LA IMAGEN, LIMPIE Y LUEGO ACTUALICE DATOS
                    if (mProfileBitmap != null)//si la nueva imagen no es nulo, entonces AGREGAR/ACTUALIZAR
                        //AL ACTUALIZAR, SI EL SERVIDOR YA CONTENIA UNA IMAGEN SERA REMPLAZADO POR LA NUEVA ENVIADA
                        uploadProfilePhotoBitmap();
                    else {//LA NUEVA IMAGEN ES NULO: DESEA BORRAR LA IMAGEN ANTERIOR EN EL SERVIDOR
                        deleteProfilePhotoBitmap();
                    }
                }
                else //NO HAY CAMBIOS EN LA FOTO, HAY CAMBIOS EN LAS OTRAS
                    updateProfile();
            }
        }
    }

    /**
     * matches() requires the whole string to fit Patterns.PHONE, not just a substring. Text
     * without any digit, such as "abc", fails.
     */
    private boolean isPhoneValid(String number) {
        return Patterns.PHONE.matcher(number).matches();
    }

    /**
     * When permissions are missing, this only triggers the permission request. After the user
     * grants them they must tap again, because onRequestPermissionsResult does not reopen this
     * dialog.
     */
    public void selectImage() {
        if (mayReadWriteStorageCamera()) {//VERIFICAR SI EL USUARIO ACEPTO LOS PERMISOS PARA CAPTURAR IMAGENES DE LA CAMARA Y BIBLIOTECA
            // Item order in R.array.add_photo_dialog_items matters: index 0 starts the camera and
            // index 1 opens the gallery. Any other index is ignored.
            final CharSequence[] items = getResources().getStringArray(R.array.add_photo_dialog_items);//get STRINGS DESDE XML
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Because the dialog is not cancelable, back presses and outside touches do nothing;
            // it closes only through an item or the Cancel button.
            builder.setTitle(getString(R.string.text_edit_profile_photo_title))
                    .setCancelable(false)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {//tomar foto de la camara
                                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                try {
                                    // The temporary file only reserves a unique name in the .temp
                                    // directory. It is deleted right away so the camera app
                                    // creates the file at that path itself.
                                    File photo = createTemporaryFile("warnmingPhoto", ".jpg");
                                    photo.delete();
                                    // FileProvider builds a content URI whose authority is the
                                    // package name plus ".provider". A file outside the provider's
                                    // configured paths makes getUriForFile throw; the catch below
                                    // then tells the user, and no camera starts.
                                    mImageUri = FileProvider.getUriForFile(Cache.getContext(), Cache.getContext().getApplicationContext().getPackageName() + ".provider", photo);
                                    takePicture.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                                    // Lets the receiving camera app read the content URI passed in
                                    // EXTRA_OUTPUT.
                                    takePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivityForResult(takePicture, REQUEST_CAMERA);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(Cache.getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                }
                            }
                            else if (which == 1) {//seleccionar foto de la biblioteca
                                // The URI of the chosen item comes back through data.getData() in
                                // onActivityResult.
                                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(pickPhoto, REQUEST_GALLERY);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }

    /**
     * Creates the directory on first use. File.createTempFile adds a random part between the
     * prefix and the suffix, and throws IOException if the directory is missing.
     */
    private File createTemporaryFile(String part, String ext) throws Exception {
        File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    /**
     * The keyboard is hidden only when some view has focus and a window token; otherwise there is
     * nothing to hide it from.
     */
    public void hideSoftInput() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);//Hide keyboard
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);//Hide keyboard
        }
    }

    /**
     * Sends mProfileBitmap with the stored access token. On success it stores the returned
     * photo_url, repoints Warning rows that carried the old URL, and then either finishes with a
     * refresh request or continues into updateProfile when the name or phone changed. Result codes
     * 1 to 4 show fixed messages. Any other code shows the code and error from the JSON body, or
     * nothing when the body is null.
     */
    private void uploadProfilePhotoBitmap() {
        if (ConnectionUtil.hasInternet(Cache.getContext())) {
            // Set before the request, so back presses and new update taps are ignored until the
            // callback runs.
            task_running = true;//bloquear ui
            showProgress(true);//bloquear interactuar con la ui
            //mostrar snackbar como barra de progreso
            final Snackbar snackbar = Snackbar.make(mProfileView, R.string.action_uploading_photo, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
            ConnManager cm = new ConnManager(ProfileActivity.this);
            //Obtenemos el accesstoken desde AppManager
            String accessToken = appManager.getAccount().getAccessToken();
            cm.sendProfilePhoto(mProfileBitmap, accessToken, new ConnCallback() {
                @Override
                public void callback(int resultCode, HashMap<String, String> responseHeaders, JSONObject response) {
                    //SI EL SNACKBAR AUN NO SE HA CERRADO ENTONCES CERRARLO
                    if (null != snackbar) {
                        if (snackbar.isShown())
                            snackbar.dismiss();
                    }
                    // Cleared before the switch, so every result, success or failure, unlocks the
                    // form.
                    task_running = false;//desbloquear ui
                    showProgress(false);//desbloquear interactuar con la ui
                    switch (resultCode) {
                        case ConnManager.API_OK://ok
                            //AL RETORNARME QUE FUE GRABADO CORRECTAMENTE LA IMAGEN, GRABO LA URL DE LA IMAGEN DEL SERVIDOR EN EL MODELO LOCAL
                            Account account = appManager.getAccount();
                            //RETORNAME EN RESPONSE LA URL DEL REPOSITORIO WEB DE LA NUEVA IMAGEN
                            try {
                                //ACTUALIZAR DATOS, PARA LAS ALERTAS EN SU SALA/S SI ES QUE LOS TUBIERA
                                String old_photo_url = account.getPhoto_url();
                                // A first-time photo has no old URL to match, so Warning rows are
                                // rewritten only when an old URL existed.
                                if (old_photo_url != null && !old_photo_url.isEmpty())//solo actualizo sino recien ingresa su imagen del perfil
                                    Warning.updateWarningsAuthorPhoto(old_photo_url, response.getString("photo_url"));
                                // If the response lacks photo_url, the earlier getString call has
                                // already thrown and the Account keeps its old URL. The exception
                                // is only logged and the activity stays open.
                                account.setPhoto_url(response.getString("photo_url"));
                                account.save();//SE GRABO UNA NUEVA IMAGEN, O ACTUALIZO LA ANTERIOR
                                //SINO HAY MAS CAMBIOS AL ACTUALIZAR DIGO SATISFACTORIO, SINO ACTUALIZO LOS OTROS CAMBIOS
                                if (mUserName.equals(appManager.getAccount().getUserName()) && mPhone.equals(StringUtils.defaultString(appManager.getAccount().getPhone()))) {
                                    Toast.makeText(Cache.getContext(), getString(R.string.api_new_profile_photo_ok), Toast.LENGTH_SHORT).show();
                                    //RETORNAR AL PADRE
                                    sendActivityResult(true);
                                }
                                else {//SI HAY MAS CAMBIOS LLAMO DE ACUERDO AL CAMBIO
                                    updateProfile();
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case ConnManager.API_TIME_OUT://tiempo agotado
                            Toast.makeText(Cache.getContext(), getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_NO_CONNECTION://sin conexion
                            Toast.makeText(Cache.getContext(), getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_AUTH_FAILURE://fallo de autenticacion
                            Toast.makeText(Cache.getContext(), getString(R.string.api_auth_failure), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_SERVER://fallo del servidor
                            Toast.makeText(Cache.getContext(), getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            if (response != null) {
                                //Obtenemos el error en JSON
                                try {
                                    Toast.makeText(Cache.getContext(), "ERROR: " + response.getString("code") + ": " + response.getString("error"), Toast.LENGTH_SHORT).show();
                                }
                                catch (JSONException e) {
                                    Toast.makeText(Cache.getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });
        }
        else //Informar al usuario que no podemos actualizar el perfil sin internet
            DialogUtil.alertDialog_ERROR(ProfileActivity.this, getString(R.string.error_internet_disconnected)).show();
    }

    /**
     * Returns the launching Intent itself as the result data with a boolean extra, then closes.
     * The caller reads needToRefreshWarningListFromDB to decide whether to reload its warnings
     * from the local database.
     */
    public void sendActivityResult(boolean needToRefreshWarningListFromDB) {
        Intent intent = getIntent();
        intent.putExtra("needToRefreshWarningListFromDB", needToRefreshWarningListFromDB);//avisar si debe refrescarse la lista de avisos
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Mirrors uploadProfilePhotoBitmap for removal. On success the Account photo_url becomes null
     * and Warning rows with the old URL are set to null. The same finish-or-continue choice is
     * then made on the name and phone.
     */
    private void deleteProfilePhotoBitmap() {
        if (ConnectionUtil.hasInternet(Cache.getContext())) {
            task_running = true;//bloquear ui
            showProgress(true);//bloquear interactuar con la ui
            //mostrar snackbar como barra de progreso
            final Snackbar snackbar = Snackbar.make(mProfileView, R.string.action_deleting_photo, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
            ConnManager cm = new ConnManager(ProfileActivity.this);
            //Obtenemos el accesstoken desde AppManager
            String accessToken = appManager.getAccount().getAccessToken();
            cm.deleteProfilePhoto(accessToken, new ConnCallback() {
                @Override
                public void callback(int resultCode, HashMap<String, String> responseHeaders, JSONObject response) {
                    //SI EL SNACKBAR AUN NO SE HA CERRADO ENTONCES CERRARLO
                    if (null != snackbar) {
                        if (snackbar.isShown())
                            snackbar.dismiss();
                    }
                    task_running = false;//desbloquear ui
                    showProgress(false);//desbloquear interactuar con la ui
                    switch (resultCode) {
                        case ConnManager.API_OK://ok
                            //AL RETORNARME QUE FUE ELIMINADO CORRECTAMENTE LA IMAGEN, ELIMINO LA URL DE LA IMAGEN DEL SERVIDOR EN EL MODELO LOCAL
                            Account account = appManager.getAccount();
                            //ACTUALIZAR DATOS, PARA LAS ALERTAS EN SU SALA/S SI ES QUE LOS TUBIERA
                            String old_photo_url = account.getPhoto_url();
                            if (old_photo_url != null && !old_photo_url.isEmpty())//solo actualizo
                                Warning.updateWarningsAuthorPhoto(old_photo_url, null);
                            account.setPhoto_url(null);
                            account.save();//SE ELIMINO LA IMAGEN
                            //SINO HAY MAS CAMBIOS AL ACTUALIZAR DIGO SATISFACTORIO, SINO ACTUALIZO LOS OTROS CAMBIOS
                            if (mUserName.equals(appManager.getAccount().getUserName()) && mPhone.equals(StringUtils.defaultString(appManager.getAccount().getPhone()))) {
                                Toast.makeText(Cache.getContext(), getString(R.string.api_delete_profile_photo_ok), Toast.LENGTH_SHORT).show();
                                //RETORNAR AL PADRE
                                sendActivityResult(true);
                            }
                            else //SI HAY MAS CAMBIOS LLAMO DE ACUERDO AL CAMBIO
                                updateProfile();
                            break;
                        case ConnManager.API_TIME_OUT://tiempo agotado
                            Toast.makeText(Cache.getContext(), getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_NO_CONNECTION://sin conexion
                            Toast.makeText(Cache.getContext(), getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_AUTH_FAILURE://fallo de autenticacion
                            Toast.makeText(Cache.getContext(), getString(R.string.api_auth_failure), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_SERVER://fallo del servidor
                            Toast.makeText(Cache.getContext(), getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            if (response != null) {
                                //Obtenemos el error en JSON
                                try {
                                    Toast.makeText(Cache.getContext(), "ERROR: " + response.getString("code") + ": " + response.getString("error"), Toast.LENGTH_SHORT).show();
                                }
                                catch (JSONException e) {
                                    Toast.makeText(Cache.getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });
        }
        else //Informar al usuario que no podemos actualizar el perfil sin internet
            DialogUtil.alertDialog_ERROR(ProfileActivity.this, getString(R.string.error_internet_disconnected)).show();
    }

    /**
     * Sends the trimmed name and phone from attemptUpdate. The success branch takes the saved
     * values from the response rather than from the form, so the server's version of the name and
     * phone is what ends up in the Account.
     */
    private void updateProfile() {
        if (ConnectionUtil.hasInternet(Cache.getContext())) {
            task_running = true;//bloquear ui
            showProgress(true);//bloquear interactuar con la ui
            //mostrar snackbar como barra de progreso
            final Snackbar snackbar = Snackbar.make(mProfileView, R.string.action_updating_profile, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
            ConnManager cm = new ConnManager(ProfileActivity.this);
            //Obtenemos el accesstoken desde AppManager
            String accessToken = appManager.getAccount().getAccessToken();
            cm.updateProfile(accessToken, mUserName, mPhone, new ConnCallback() {
                @Override
                public void callback(int resultCode, HashMap<String, String> responseHeaders, JSONObject response) {
                    //SI EL SNACKBAR AUN NO SE HA CERRADO ENTONCES CERRARLO
                    if (null != snackbar) {
                        if (snackbar.isShown())
                            snackbar.dismiss();
                    }
                    task_running = false;//desbloquear ui
                    showProgress(false);//desbloquear interactuar con la ui
                    switch (resultCode) {
                        case ConnManager.API_OK://ok
                            //GRABO LOS NUEVOS VALORES PARA EL USUARIO
                            Account account = appManager.getAccount();
                            try {
                                //ACTUALIZAR DATOS, PARA LAS ALERTAS EN SU SALA/S SI ES QUE LOS TUBIERA
                                boolean nameChanged = true;
                                String old_name = account.getUserName();
                                if (old_name != null && !old_name.isEmpty() && !old_name.equals(response.getString("name")))//ha cambiada su nombre entonces actualizar todas las andaidas de sus antiguos avisos
                                    Warning.updateWarningsAuthorName(old_name, response.getString("name"));
                                else
                                    nameChanged = false;
                                account.setUserName(response.getString("name"));
                                // A response without phone sets the stored phone to null.
                                if (response.has("phone"))
                                    account.setPhone(response.getString("phone"));
                                else
                                    account.setPhone(null);
                                account.save();//LOS CAMBIOS DISPUESTOS POR EL USUARIO, AHORA A NIVEL LOCAL TENGO ACTUALIZADO
                                Toast.makeText(Cache.getContext(), getString(R.string.api_update_profile_ok), Toast.LENGTH_SHORT).show();
                                sendActivityResult(nameChanged || photoChanged);//avisar al padre si el usuario a cambiado de nombre para actualizar toda la lista de avisos, porque se ha cambiado de creador los avisos del usuario
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case ConnManager.API_TIME_OUT://tiempo agotado
                            Toast.makeText(Cache.getContext(), getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_NO_CONNECTION://sin conexion
                            Toast.makeText(Cache.getContext(), getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_AUTH_FAILURE://fallo de autenticacion
                            Toast.makeText(Cache.getContext(), getString(R.string.api_auth_failure), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_SERVER://fallo del servidor
                            Toast.makeText(Cache.getContext(), getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            if (response != null) {
                                //Obtenemos el error en JSON
                                try {
                                    Toast.makeText(Cache.getContext(), "ERROR: " + response.getString("code") + ": " + response.getString("error"), Toast.LENGTH_SHORT).show();
                                }
                                catch (JSONException e) {
                                    Toast.makeText(Cache.getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });
        }
        else //Informar al usuario que no podemos actualizar el perfil sin internet
            DialogUtil.alertDialog_ERROR(ProfileActivity.this, getString(R.string.error_internet_disconnected)).show();
    }

    /**
     * Comprueba los permisos de cámara y almacenamiento, y los solicita si faltan.
     */
    public boolean mayReadWriteStorageCamera() {
        // Before API 23, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        //Comprobar si ya están concedidos.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        //Proporcionar una explicación ADICIONAL si el usuario pidió previamente este permiso
        //y lo negó.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(findViewById(R.id.profileRL), R.string.permission_camera_write_read_storage, Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onClick(View v) {
                    requestPermissions(permissions, REQUEST_CAMERA_WRITE_READ_EXTERNAL_STORAGE);
                }
            }).show();
        }
        else {
            requestPermissions(permissions, REQUEST_CAMERA_WRITE_READ_EXTERNAL_STORAGE);
        }
        return false;
    }

    /**
     * Muestra u oculta el indicador de progreso sobre el formulario.
     */
    private void showProgress(final boolean show) {
        //En honeycomb (v13) MR2 hay una API fácil para la animación
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
            // The form is dimmed to 25% alpha rather than hidden, so it stays visible behind the
            // progress indicator while both animations run over the same duration.
            mProfileView.animate().setDuration(longAnimTime).alpha(show ? 0.25f : 1f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
            // The progress view is made visible before fading in, and set again when its animation
            // ends. On hide, that means it becomes GONE only after fading to zero.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(longAnimTime).alpha(show ? 1f : 0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
        else {//Honeycomb (v13) MR1 o versiones anteriores: mostrar u ocultar sin animacion
            // Without the animation API, the form is hidden completely instead of dimmed.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProfileView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Fits the bitmap's aspect ratio into the box. A box that is not wider than tall keeps the
     * full width and derives the height; a wider box does the reverse. Example with a 512 by 512
     * box: a ratio of 1.0 is not above 1, so the width stays 512 and the height is 512 divided by
     * the image's width-to-height ratio. A 1000 by 1000 image gives 512 by 512, and an 800 by 400
     * image gives 512 by 256.
     */
    private Bitmap resize ( Bitmap bitmapImage, int MAX_WIDTH, int MAX_HEIGHT) {
        //escalar manteniendo la proporcion de la imagen dentro del tamaño maximo
        int newWidth = MAX_WIDTH;
        int newHeight = MAX_HEIGHT;
        float widthTOLheight = (float) bitmapImage.getWidth() / (float) bitmapImage.getHeight();
        float MaxWidthHeight = (float) MAX_WIDTH / (float) MAX_HEIGHT;
        if (MaxWidthHeight > 1.0F) {
            newWidth = (int) ((float) MAX_HEIGHT * widthTOLheight);
        } else {
            newHeight = (int) ((float) MAX_WIDTH / widthTOLheight);
        }
        return Bitmap.createScaledBitmap(bitmapImage, newWidth, newHeight, true);
    }

    /**
     * Only the first entry is checked, which is CAMERA in the order requestPermissions used. A
     * grant does nothing here, so the user must tap again to pick a photo.
     */
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(this, getString(R.string.error_see_pick_photo), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both branches crop the picked image to a centred square through DrawableUtil and scale it
     * into 512 by 512 before showing it. photoChanged is set only once a bitmap was built. A
     * cancelled or failed pick leaves the earlier choice as it was.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap earlierBitmap = mProfileBitmap;
        if (requestCode == REQUEST_CAMERA) {//la imagen fue tomada por la cámara por lo que debo obtenerla desde el path
            if (resultCode == RESULT_OK) {
                try {
                    mProfileBitmap = null;
                    // Reads the full picture the camera wrote to mImageUri. The returned intent is
                    // not used for camera results, because EXTRA_OUTPUT was supplied.
                    mProfileBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
                    //PRIMERO LO CONVERTIMOS RECTANGULAR A CUADRADO Y POSTERIORMENTE LO RESISEAMOS
                    mProfileBitmap = DrawableUtil.rectangleToSquareCenter(mProfileBitmap);
                    int MAX_WIDTH = 512;
                    int MAX_HEIGHT = 512;
                    mProfileBitmap = resize(mProfileBitmap, MAX_WIDTH, MAX_HEIGHT);
                    mProfilePhotoCIV.setImageBitmap(mProfileBitmap);//mostrar la imagen selecionada
                    photoChanged = true;//avisar el cambio de imagen
                }
                catch (IOException e) {
                    e.printStackTrace();
                    mProfileBitmap = null;
                }
            }
        }
        else if (requestCode == REQUEST_GALLERY) {//la imagen fue recuerada de la galería por lo que debo obtenerla desde la ruta seleccionada
            if (resultCode == RESULT_OK) {
                try {
                    mProfileBitmap = null;
                    // A null data intent builds no bitmap and leaves photoChanged untouched.
                    if (data != null) {
                        mProfileBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                        //PRIMERO LO CONVERTIMOS RECTANGULAR A CUADRADO Y POSTERIORMENTE LO RESISEAMOS
                        mProfileBitmap = DrawableUtil.rectangleToSquareCenter(mProfileBitmap);
                        int MAX_WIDTH = 512;
                        int MAX_HEIGHT = 512;
                        mProfileBitmap = resize(mProfileBitmap, MAX_WIDTH, MAX_HEIGHT);
                        mProfilePhotoCIV.setImageBitmap(mProfileBitmap);//mostrar la imagen selecionada
                        photoChanged = true;//avisar el cambio de imagen
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    mProfileBitmap = null;
                }
            }
        }
        if (mProfileBitmap == null) mProfileBitmap = earlierBitmap;
    }

    /**
     * cargar una imagen de perfil desde una url, aqui cargo la imagen en el drawer de perfil del usuario
     */
    class DownloadProfileImage extends AsyncTask<String, Void, Drawable> {

        /**
         * Holds the activity and its image view for the whole download, so the result can be
         * placed once it arrives.
         */
        private Context context;
        private CircleImageView circleImageView;

        public DownloadProfileImage(Context context, CircleImageView imageView) {
            this.context = context;
            this.circleImageView = imageView;
        }

        /**
         * Any failure while downloading or decoding, including a bad URL, yields null. The call
         * passes 150 by 150 to DrawableUtil as the size bounds.
         */
        protected Drawable doInBackground(String... urls) {
            //Se obtiene la ruta de la imagen pasada en el execute
            String urlImagen = urls[0];
            Drawable drawable;
            try {
                //Cargo Drawable desde la url
                drawable = DrawableUtil.drawableFromUrlMaxSize(context, urlImagen, 150, 150);
            }
            catch (Exception e) {
                drawable = null;
            }
            return drawable;
        }

        /**
         * Runs on the UI thread, so the view can be changed here. A null result falls back to the
         * default image.
         */
        protected void onPostExecute(Drawable dw) {
            if (dw != null)
                circleImageView.setImageDrawable(dw);
            else//no se ha podido cargar la imagen desde la web, entonces poner la por defecto
                circleImageView.setImageResource(R.drawable.default_user_image);

        }
    }
}
