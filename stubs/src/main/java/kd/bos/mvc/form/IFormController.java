// Stand-in for the platform's IFormController: what runs a page's requests.
package kd.bos.mvc.form;

public interface IFormController {
}
