// Stand-in for TextFieldBoxes' SimpleTextChangedWatcher.
package studio.carbonylgroup.textfieldboxes;

public interface SimpleTextChangedWatcher {
    void onTextChanged(String theNewText, boolean isError);
}
