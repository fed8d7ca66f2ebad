/*
 * Starts a payment without asking for any fields: a "sum-credit" screen with Prev, Exit and Next
 * buttons opens at once. It carries over any redirect init data from the Environment and stamps a
 * fresh "id1" into the data.
 */
package ru.torteza.module.input;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;

public class EmptyInputModule extends BaseInputModule {

	public EmptyInputModule(ApplicationContext context) {
		super(context);
	}

	@Override
	protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
		log.info("Start empty input module");
		SumScreenDescription ssd = new SumScreenDescription();
		ssd.setType("sum-credit");
		ssd.setTitle("Внесите деньги");
		Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
		buttons.put("Prev", new ButtonInit(null));
		buttons.put("Exit", new ButtonInit(null));
		buttons.put("Next", new ButtonInit(null));
		ssd.setButtons(buttons );
		HashMap<String, Object> data = new HashMap<String, Object>();
		log.info("Reedirect data: " + environment.getInitData());
		if(environment.getInitData() != null) ModuleHelper.fillStore(environment.getInitData(), data);
		// Put after fillStore, so it replaces any "id1" from the init data. The value is the
		// current time in milliseconds as a decimal string.
		data.put("id1", String.valueOf(new Date().getTime()));
		_startPayment(environment, ssd, data, null, null, null);
	}

	/**
	 * Does nothing; _start builds all the state fresh each time.
	 */
	@Override
	protected void _restore() { }
}
