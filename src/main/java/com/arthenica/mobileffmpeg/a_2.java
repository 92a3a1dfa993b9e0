package com.arthenica.mobileffmpeg;

import android.os.AsyncTask;

/**
 * <p>Asynchronous execution class for FFmpeg commands.
 */
public class a_2 extends AsyncTask<Void, Integer, Integer> {

    private final String[] arguments;
    private final b_2 callback;
    private final Long executionId;

    /**
     * <p>Creates an FFmpeg AsyncTask object from a command.
     *
     * @param command  command
     * @param callback execute callback
     */
    public a_2(final String command, final b_2 callback) {
        // The command is split on spaces outside quotes before it is used.
        this(c_2.b(command), callback);
    }

    /**
     * <p>Creates an FFmpeg AsyncTask object from an argument array.
     *
     * @param arguments array of arguments
     * @param callback  execute callback
     */
    public a_2(final String[] arguments, final b_2 callback) {
        // Without an id, the execution runs under id 0.
        this(0, arguments, callback);
    }

    /**
     * <p>Creates an FFmpeg AsyncTask object from a command and execution id.
     *
     * @param executionId execution id
     * @param command     command
     * @param callback    execute callback
     */
    public a_2(final long executionId, final String command, final b_2 callback) {
        this(executionId, c_2.b(command), callback);
    }

    /**
     * <p>Creates an FFmpeg AsyncTask object from an argument array and execution id.
     *
     * @param executionId execution id
     * @param arguments   array of arguments
     * @param callback    execute callback
     */
    public a_2(final long executionId, final String[] arguments, final b_2 callback) {
        this.executionId = executionId;
        this.arguments = arguments;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(final Void... voids) {
        return Config.b(executionId, arguments);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            callback.a(executionId, result);
        }
    }

}
