/*
 * Variant of ApiCreate whose isCallOperation returns true.
 */
package kd.bos.entity.operate.webapi.impl;

class ApiCreateAndSave extends ApiCreate {

	@Override
	protected boolean isCallOperation() {
		return true;
	}
}
