/*
 * Business-rule action that, in a form context, raises a data-changed event again for one
 * configured field so that field's change rules run over the rule's current rows. The field key
 * comes in through setParameter or setExpression and is stored in expression, which execute reads,
 * so one of them must be called first. Each step runs inside a trace span that records tags only
 * when realtime tracing is on.
 */
package kd.bos.entity.rule;

import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.mvc.form.FormRuleContainer;

public class CallFieldChangeAction extends BRAction {
    /**
     * Field key resolved against the form model's entity type; toString also returns it.
     */
    private String         expression;

    public void setParameter(Map<String, Object> param) {
        try (EntityTraceSpan _br_span = EntityTracer
            .create(this.getClass().getSimpleName(), "setParameter")) {
            if (_br_span.isRealtime()) {
                _br_span.addLocaleTag("parameter", param);
            }
            // Overwrites expression even when the key is absent, which leaves it null.
            expression = (String)param.get("expression");
        }
    }

    @Override
    public void execute(BRExecuteContext executeContext) {
        try (EntityTraceSpan _br_span = EntityTracer
            .create(this.getClass().getSimpleName(), "execute")) {
            // With no rows there is nothing to raise a change for, so the action returns without
            // touching the view.
            if (executeContext.getDataEntities() == null
                || executeContext.getDataEntities().isEmpty()) {
                if (_br_span.isRealtime()) {
                    _br_span.addLocaleTag("context", executeContext);
                }
                return;
            }
            // 表单上下文
            if (!(executeContext instanceof FormRuleExecuteContext)) {
                if (_br_span.isRealtime()) {
                    _br_span.addLocaleTag("class", executeContext.getClass()
                        .getName());
                }
                return;
            }
            // The instanceof check above guarantees this cast; the form context supplies both the
            // model used to resolve the field and the view whose rule container raises the event.
            FormRuleExecuteContext _context = (FormRuleExecuteContext)executeContext;
            IDataEntityProperty _prop = _context.getModel().getProperty(
                expression);
            // 抛出字段变化规则
            FormRuleContainer _container = (FormRuleContainer)_context
                .getView().getService(RuleContainer.class);
            // A new FormRuleExecuteContext built from the same view is passed instead of the
            // incoming context.
            _container.raiseDataChanged(_prop, executeContext.getDataEntities(),
                new FormRuleExecuteContext(_context.getView()));
            // Tags are added only after the event has been raised.
            if (_br_span.isRealtime()) {
                _br_span.addLocaleTag("prop", _prop.getName());
                _br_span.addLocaleTag("expression", expression);
                _br_span.addLocaleTag("dataEntities",
                    executeContext.getDataEntities());
                _br_span.addLocaleTag("formId", _context.getView()
                    .getFormShowParameter().getFormId());
            }
        }
    }

    // getters setters
    @SimplePropertyAttribute
    public String getExpression() {
        return this.expression;
    }

    public void setExpression(String field) {
        this.expression = field;
    }

    @Override
    public String toString() {
        return this.expression;
    }
}
