/*
 * Supplies selector items built from service data stored in the model environment under key. init
 * looks up that entry, requires it to be a List and keeps it as the data source, clearing any
 * cached items. getItems turns each Data into a SelectorItem on first use and caches the list
 * until the next init or setResult. Before init succeeds, getItems returns a fresh empty list.
 */
package ru.torteza.input.model.field.selector;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.ModelEnvironment;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.InitException;

/**
 * Хранилище из сервисных данных
 * 
 */
@JsonInclude(Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class DataStore implements ItemsStore {
	static final long serialVersionUID = 0;
    private String key;
    private List<Data> dataSource;
    private List<SelectorItem> result;

    /**
     * Key is the only property taken through the constructor. Field visibility ANY lets Jackson
     * see the private fields directly, including dataSource and result.
     */
    @JsonCreator
    public DataStore(@JsonProperty("key") String key) {
        this.key = key;
    }

    @Override
    public void init(ModelEnvironment environment) throws InitException {
        // Cleared first so the next getItems rebuilds from the new data; the cache stays cleared
        // even when init then throws.
        result = null;
        Object obj = environment.getData().get(key);
        if (obj == null) {
            throw new InitException("DataStore " + key + " is not initialized. No data.");
        }
        if (!(obj instanceof List)) {
            throw new InitException("DataStore " + key + " is not initialized. Wrong type.");
        }
        // The cast does not check the elements; a list holding anything other than Data fails with
        // ClassCastException when getItems iterates it.
        dataSource = (List<Data>) obj;
    }

    @Override
    public List<SelectorItem> getItems() {
        if (dataSource == null) {
            return new ArrayList<>();
        }
        // Built once and then reused, so later changes to the data source are not seen until init
        // or setResult resets the cache.
        if (result == null) {
            List<SelectorItem> itemList = new ArrayList<>();
            for (Data d : dataSource) {
                SelectorItem si = new SelectorItem();
                si.setData(d);
                Map<String, InputElement> map = StoreHelper.convert(d.getElements());
                // "#title" is used only when there is no "title"
                InputElement title = map.get("title");
                if (title == null) {
                    title = map.get("#title");
                }
                // When neither "title" nor "#title" exists, the item is still added but carries
                // only its Data, with no title, value or image.
                if (title != null) {
                    si.setTitle(title.getValueTitle());
                    si.setValue(title.getValue());
                    // The image is looked up only for items that have a title.
                    InputElement image = map.get("image");
                    if (image != null) {
                        si.setImage(image.getValue());
                    }
                }
                itemList.add(si);
            }
            result = itemList;
        }

        return result;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Data> getDataSource() {
        return dataSource;
    }

    public void setDataSource(List<Data> dataSource) {
        this.dataSource = dataSource;
    }

    public List<SelectorItem> getResult() {
        return result;
    }

    /**
     * Replaces the cache, so getItems returns this list as it stands while a data source is set.
     */
    public void setResult(List<SelectorItem> result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "DataStore [key='" + key + "', dataSource=" + dataSource + ", result=" + result + ']';
    }

}
