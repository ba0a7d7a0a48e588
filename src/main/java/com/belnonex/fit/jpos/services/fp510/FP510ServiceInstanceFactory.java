/*
 * Builds the service object named by a jpos.xml entry's serviceClass property through its
 * no-argument constructor. A CashDrawerService also receives the entry itself before it is handed
 * back to the JavaPOS loader.
 */
package com.belnonex.fit.jpos.services.fp510;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * jpos.xmlのcreation factoryClass。エントリのserviceClassを生成し、エントリを渡して返す。
 */
public class FP510ServiceInstanceFactory implements JposServiceInstanceFactory {

	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
		Object service;
		try {
			service = Class.forName((String) entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME))
					.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			// Any reflective failure, such as an unknown class name or a missing constructor, is
			// reported as JPOS_E_NOSERVICE with the logical name and the cause attached.
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "createInstance:" + logicalName, e);
		}
		if (service instanceof CashDrawerService) {
			((CashDrawerService) service).setJposEntry(entry);
		}
		return (JposServiceInstance) service;
	}
}
