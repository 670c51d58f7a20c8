/*
 * Form view for the web API that swaps two platform services for local ones. initialize registers
 * an in-memory PageCache2 under the page id before the services are initialised. createDataModel
 * installs a fresh ModelEventProxy2 on each model it builds, so that model's event firing follows
 * that proxy's switches.
 */
package kd.bos.entity.operate.webapi.impl;

import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.mvc.bill.BillViewForWebApi;
import kd.bos.mvc.form.FormDataModel;

/**
 * 单据视图实现类 services的生命周期可由上层实现来控制服务能力
 * 
 */
class BillViewForWebApi2 extends BillViewForWebApi {

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.bos.mvc.bill.BillViewForWebApi#initialize(kd.bos.form.FormShowParameter)
	 */
	@Override
	public void initialize(FormShowParameter formShowParameter) {
		try (EntityTraceSpan span = EntityTracer.create("formview",
				"BillViewForWebApi2.initialize")) {
			this.formShowParameter = formShowParameter;
			// The cache is registered before initiService runs, so the service set is initialised
			// with it already in place.
			super.addService(IPageCache.class, new PageCache2(formShowParameter.getPageId()));
			super.initiService();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.bos.mvc.bill.BillViewForWebApi#createDataModel()
	 */
	@Override
	protected FormDataModel createDataModel() {
		FormDataModel model = super.createDataModel();

		// 使用自己独立的
		ModelEventProxy2 eventProxy2 = new ModelEventProxy2();
		// Registers the proxy under the ModelEventProxy key, so the model's events go through
		// ModelEventProxy2.
		model.addService(ModelEventProxy.class, eventProxy2);

		return model;
	}

	/* (non-Javadoc)
	 * @see kd.bos.mvc.bill.BillViewForWebApi#addService(java.lang.Class, java.lang.Object)
	 */
	@Override
	public void addService(Class<?> clazz, Object service) {
		super.addService(clazz, service);
	}
	
}
