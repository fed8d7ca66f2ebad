/*
 * Input module whose form is built at run time. For the menu item's service, it asks the server
 * for the function "form" in the current language. It then hands the returned XML to
 * FormHelper.parseCustom, the same parser that custom forms use. Overriding loadForm is its only
 * difference from UniversalInputModule.
 */
package ru.torteza.module.input.dynamic;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.input.model.form.Form;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.module.input.universal.UniversalInputModule;
import ru.torteza.parser.ParseException;
import ru.torteza.srv.api.request.RequestResult;

/**
 * Ввод по форме, которую присылает сервер: запрос "form" по услуге (онлайн), XML формы - в поле
 * ответа "form"; дальше как универсальный ввод.
 */
public class DynamicFormInputModule extends UniversalInputModule {

    public DynamicFormInputModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected Form loadForm(Environment environment) throws Exception {
        HashMap<String, String> req = new HashMap<String, String>(
                Collections.singletonMap("function", "form"));
        req.put("lang", locale.getLanguage());
        RequestResult rr = context.getServerConnector().request(environment.getMenuItem().getService(), req, true);
        // A missing result, a non-zero error code, missing data or a missing "form" entry each end
        // in a ParseException. Its message carries the error code, or null when there was no
        // result.
        if (rr == null || rr.getError() != 0 || rr.getData() == null || rr.getData().get("form") == null) {
            throw new ParseException("Form not received: " + (rr == null ? null : rr.getError()));
        }
        // The XML goes through a temporary file because parseCustom takes a File. The finally
        // block deletes the file whether parsing succeeds or fails.
        File f = File.createTempFile("dynamic-form", ".xml");
        try {
            FileUtils.writeStringToFile(f, rr.getData().get("form"), "utf-8");
            return FormHelper.parseCustom(f, locale);
        } finally {
            f.delete();
        }
    }
}
