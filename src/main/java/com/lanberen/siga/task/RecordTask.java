/*
 * Posts one Record as JSON to a delivery endpoint on a background thread, then records the outcome
 * on the UI thread. doInBackground only stores the reply or the exception in fields. onPostExecute
 * reads those fields and writes send status 2 on success or 3 on failure to the record's database
 * row. It then broadcasts the same code with the record id, and on failure also shows an error
 * dialog. setCredentials has to be called before execute for an Authorization header to be sent.
 */
package com.lanberen.siga.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Record;
import com.lanberen.siga.model.ServiceResponse;
import com.lanberen.siga.persistance.datasource.RecordDataSource;

import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RecordTask extends AsyncTask<Record,Void,Void> {

    /**
     * Set by doInBackground on any failure; onPostExecute treats null as success.
     */
    private Exception exception;
    private Context context;
    private String url = "https://delivery-service.example/deliveryDocument";
    private ServiceResponse serviceResponse;
    private String username;
    private String password;
    private Record record;

    public RecordTask(Context context) {
        this.context = context;
    }

    public void setCredentials(String username, String password){
        this.username = username;
        this.password = password;
    }

    protected Void doInBackground(Record ... records) {

        // At least one record must be passed; only the first is sent and kept for the status
        // update.
        this.record = records[0];

        try{

            URI recordUri = new URI( url );

            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            String basicAuth = null;

            // Basic auth is added only when a username was set. For example, credentials a:b
            // become the header value "Basic YTpi", Base64 without line wrapping.
            if(username != null){
                String credentials = username + ":" + password;
                byte[] encodedAuth = Base64.encode(
                        credentials.getBytes(), Base64.NO_WRAP);
                basicAuth = "Basic " + new String( encodedAuth );
                headers.add( "Authorization", basicAuth );
            }

            HttpEntity<Record> entity = new HttpEntity<Record>(records[0], headers);

            // The Jackson converter lets RestTemplate write the Record as JSON and read the reply
            // into ServiceResponse.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            serviceResponse = restTemplate.postForObject(recordUri, entity, ServiceResponse.class);

        }catch (Exception e){
            // Every failure, including a bad URI and network errors, ends in status 3.
            exception = e;
        }

        return null;
    }

    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if(exception == null){
            System.out.println(serviceResponse.getResponse());
            System.out.println(serviceResponse.getStatusCode());
            // Code 2 means sent and 3 means failed; the same code goes into the database and into
            // the broadcast.
            updateStatus(2);
            sendBroadcast(2);
        }else{
            updateStatus(3);
            sendBroadcast(3);
            showErrorDialog();
        }
    }

    private void showErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.delivery_error_title))
                .setMessage(context.getString(R.string.delivery_error_message));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void updateStatus(int status){
        this.record.setSendStatusCode(status);
        // Opens a data source for this one write and closes it afterwards; the whole record is
        // stored under its id.
        RecordDataSource dataSource = new RecordDataSource(context);
        dataSource.open();
        dataSource.updateRecord(this.record.getId(),this.record);
        dataSource.close();

    }

    private void sendBroadcast(int status){
        Intent intent = new Intent();
        // Receivers of this action get SEND_STATUS (2 or 3) and the record's ID.
        intent.putExtra("SEND_STATUS",status);
        intent.putExtra("ID",this.record.getId());
        intent.setAction("com.lanberen.siga.deliverybroardcast");
        context.sendBroadcast(intent);
    }
}
