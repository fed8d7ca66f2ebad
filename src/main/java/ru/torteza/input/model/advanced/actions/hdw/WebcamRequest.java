/*
 * Drives a webcam through the hardware API's webcam handler as asynchronous hardware tasks,
 * choosing the operation by function name: open, close, start-video, stop-video or take-photo.
 * open and start-video report a false return from the handler as service error 1, which
 * HardwareAsyncTask.onResult treats as a failure. take-photo can write the image as JPEG to the
 * path in the save-file parameter. Unrecognised function names do nothing and return a zero-code
 * response.
 */
package ru.torteza.input.model.advanced.actions.hdw;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AdvancedHardwareApi;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.input.model.utils.FileUtil;

public class WebcamRequest extends HardwareRequest {
    public static final long serialVersionUID = 0L;

    public WebcamRequest(String function, List<String> params, ActionMap map) {
        super(function, params, map);
    }

    @Override
    protected AsyncTask _getAsyncTask(ActionContext context, Map<String, String> params) {
        return new RequestTask(context, function, params, actionMap);
    }

    private class RequestTask extends HardwareAsyncTask {
        private static final long serialVersionUID = 1L;

        public RequestTask(ActionContext context,
                String function,
                Map<String,String> params,
                ActionMap actionMap) {
                super(context, function, params, actionMap);
        }

        @Override
        public Response<Data> _execute(AdvancedHardwareApi hardwareApi) throws HardwareException {
            // A missing handler is thrown as HardwareException and reaches onResult as a failure.
            WebcamHandler wh = hardwareApi.getWebcamHandler();
            if ( wh == null ) {
                throw new HardwareException("Webcam handler is null");
            }
            List<InputElement> ieList = new ArrayList<>();
            // Stays 0 unless open or start-video returns false; the server code here is 0 in every
            // case.
            int serviceError = 0;
            if ( "stop-video".equals(function) ) {
                wh.stopVideo();
            } else if ( "take-photo".equals(function) ) {
                // The photo is never added to the response data, so it leaves this task only
                // through save-file.
                BufferedImage image = wh.takePhoto();
                if ( image == null ) {
                    throw new HardwareException("Can't take photo (null)");
                }
                // Saving happens only when save-file is given; an IOException is wrapped so it
                // reaches the exception branch.
                if ( params.get("save-file") != null ) {
                    try {
                        saveToFile(image, params.get("save-file"));
                    } catch (IOException e) {
                        throw new HardwareException("Can't save file", e);
                    }
                }
            } else if ( "start-video".equals(function) ) {
                // A false return is reported as a code rather than thrown, so onResult uses the
                // error action or the "Request.service.1" dialog.
                if ( ! wh.startVideo() ) {
                    serviceError = 1;
                }
            } else if ( "open".equals(function) ) {
                if ( ! wh.open() ) {
                    serviceError = 1;
                }
            } else if ( "close".equals(function) ) {
                wh.close();
            }
            // Unmatched function names fall through to this successful response.
            return new Response<>(0, serviceError, new Data(ieList));
        }

        private void saveToFile(BufferedImage photo, String filePath ) throws IOException {
            FileOutputStream fos = null;
            // The stream is closed in finally whether or not the write succeeds; fos is still null
            // there if the file check or stream creation throws.
            try {
                File file = FileUtil.checkFile(filePath);
                fos = new FileOutputStream(file);
                ImageIO.write(photo, "jpeg", fos);
            } finally {
                FileUtil.close(fos);
            }
        }
    }
}
