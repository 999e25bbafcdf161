/*
 * Background task that tests for superuser access by starting a su shell, sending id and checking
 * whether the first output line contains uid=0. It tries once with ProcessBuilder and, if that did
 * not confirm access, once more with Runtime.exec. Each attempt closes the shell with exit and
 * destroys the process. The AsyncTask callbacks only delegate to the base behavior.
 */
package com.telrivia.android.completelysilent;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

class RootCheckTask extends AsyncTask<String, String, String> {
    final CompletelySilentActivity activity;

    RootCheckTask(CompletelySilentActivity theActivity) {
        activity = theActivity;
    }

    public String checkRootAccess(String... param) {
        boolean accessGranted = false;
        Process process = null;
        try
        {
            // If su cannot be started, start throws IOException; it is caught, accessGranted stays
            // false, and the second attempt runs.
            process = new ProcessBuilder("su").start();
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            BufferedReader osRes = new BufferedReader(new InputStreamReader(process.getInputStream()));
            os.writeBytes("id\n");
            os.flush();
            // Blocks until the shell prints a line; null means the output stream ended without
            // one.
            String currUid = osRes.readLine();
            // Example: a line such as uid=0(root) gid=0(root) sets the flag, while uid=10123 does
            // not.
            if (currUid != null && currUid.contains("uid=0"))
                accessGranted = true;
            // exit ends the shell, so waitFor can return instead of waiting on an open su session.
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            process.waitFor();
        }
        catch (IOException | InterruptedException ignored)
        {

        }
        catch (Exception ignored)
        {
            // Any other exception ends the whole check at once with null and skips the second
            // attempt; finally still destroys the process.
            return null;
        }
        finally
        {
            // destroy runs on every path, so no su process from this attempt stays running.
            if (process != null)
                process.destroy();
        }
        // Runs when the first attempt did not confirm access, including when it failed with
        // IOException or was interrupted.
        if(!accessGranted) {
            try
            {
                // Same exchange as above, started through Runtime.exec; here every exception is
                // caught and ignored.
                process = Runtime.getRuntime().exec("su");
                DataOutputStream os = new DataOutputStream(process.getOutputStream());
                BufferedReader osRes = new BufferedReader(new InputStreamReader(process.getInputStream()));
                os.writeBytes("id\n");
                os.flush();
                String currUid = osRes.readLine();
                if (currUid != null && currUid.contains("uid=0"))
                    accessGranted = true;
                os.writeBytes("exit\n");
                os.flush();
                os.close();
                process.waitFor();
            }
            catch (IOException | InterruptedException ignored)

            {

            }
            catch (Exception ignored) {

            }
            finally
            {
                if (process != null)
                    process.destroy();
            }
        }
        return null;
    }

    public void handlePostExecute(String result) {
        super.onPostExecute(result);
    }

    public void handleProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    public String doInBackground(String... param) {
        return checkRootAccess(param);
    }
    @Override
    public void onPostExecute(String result) {
        handlePostExecute(result);
    }
    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    public void onProgressUpdate(String... values) {
        handleProgressUpdate(values);
    }
}
