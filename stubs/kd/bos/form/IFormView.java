// Stand-in for the platform's form view, handed in by the form that calls the module.
package kd.bos.form;

public interface IFormView {
    void showTipNotification(String message);

    void updateView();

    void showForm(FormShowParameter parameter);
}
