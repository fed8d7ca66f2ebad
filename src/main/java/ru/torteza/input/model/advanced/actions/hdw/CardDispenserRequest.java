/*
 * Runs card dispenser functions as asynchronous hardware tasks: the request hands the context,
 * function name and parameter map to an inner task, whose _execute picks the operation by function
 * name. A plain dispense returns an empty zero-code Response. A barcode dispense returns the read
 * value as an input element under BARCODE_VALUE_KEY. Any HardwareException thrown here is caught
 * by HardwareAsyncTask.execute and handled in its onResult.
 */
package ru.torteza.input.model.advanced.actions.hdw;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AdvancedHardwareApi;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.request.Response;

public class CardDispenserRequest extends HardwareRequest {
    public static final long serialVersionUID = 0L;

    /**
     * Function name for a plain dispense that returns no data.
     */
    public static final String FUNC_DISPENSE = "dispense";
    /**
     * Function name for dispensing with a barcode read; its one optional parameter is the pattern
     * passed to the handler.
     */
    public static final String FUNC_READ_BC_DISPENSE = "bc-dispense";

    /**
     * Key under which the read barcode is stored; onResult copies it into the success action's
     * context.
     */
    public static final String BARCODE_VALUE_KEY = "#cvd-barcode";

    public CardDispenserRequest(String function, List<String> params, ActionMap map) {
        super(function, params, map);
    }

    @Override
    protected AsyncTask _getAsyncTask(ActionContext context,
                                      Map<String, String> params) {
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
            // A missing handler is thrown as HardwareException, so execute returns it to onResult
            // as a failure.
            CardDispenserHandler cdh = hardwareApi.getCardDispenserHandler();
            if ( cdh == null ) {
                throw new HardwareException("Card dispenser handler is null");
            }
            List<InputElement> ieList = new ArrayList<>();
            if ( FUNC_DISPENSE.equals(function) ) {
                cdh.dispense();
                return new Response<>(0, 0, new Data(ieList));
            } else if ( FUNC_READ_BC_DISPENSE.equals(function) ) {
                System.out.println("Params: " + params);
                String regex = ".+";
                // With no params the pattern stays ".+"; with exactly one, its value is used
                // whatever its key is; two or more are rejected.
                if ( params.size() == 1 ) {
                    regex = params.values().iterator().next();
                } else if ( params.size() > 1 ) {
                    throw new HardwareException("Too many params for this function");
                }
                String value = cdh.dispenseBarcode(regex);
                System.out.println("Barcode value");
                // Key and title are both BARCODE_VALUE_KEY; onResult may replace the title with
                // one already held in the context.
                ieList.add( new InputElement(BARCODE_VALUE_KEY, BARCODE_VALUE_KEY, value) );
                return new Response<>(0, 0, new Data(ieList));
            } else {
                throw new HardwareException("Unknown finction: "+function);
            }
        }
    }
}
