/*
 * Describes a single-choice field whose items come from an ItemsStore. Its init checks that a
 * store is set and then passes the environment on to the store's init, so the items should be read
 * only after the field has been prepared.
 */
package ru.torteza.input.model.field.selector;

import java.util.List;

import ru.torteza.input.model.ModelEnvironment;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.keeper.annotation.documentation.FieldDoc;

/**
 * Выбор одного пункта из хранилища пунктов.
 */
public class SelectorField extends IdentityField {

    public static final long serialVersionUID = 0L;

    @FieldDoc("Источник пунктов")
    private ItemsStore store;

    public SelectorField() {
        setType(FieldType.Selector);
    }

    @Override
    public void init(ModelEnvironment environment) throws InitException {
        // Without a store, preparation fails with an InitException that names the field id.
        if (store == null) {
            throw new InitException("Selector " + id + " has no items store");
        }
        store.init(environment);
    }

    public ItemsStore getStore() {
        return store;
    }

    public void setStore(ItemsStore store) {
        this.store = store;
    }

    public List<SelectorItem> getItems() {
        // Returns null instead of throwing when no store is set.
        return store == null ? null : store.getItems();
    }

    @Override
    public String toString() {
        return "SelectorField [id='" + id + "', title='" + title + "', store=" + store + "]";
    }
}
