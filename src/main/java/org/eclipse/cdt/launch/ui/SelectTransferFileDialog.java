/*
 * A dialog for choosing one file to transfer, either by typing a path or by browsing the file
 * system or the workspace tree. A workspace pick is stored as a workspace_loc variable expression,
 * while a file-system pick is stored as a plain OS path. Every edit of the text field runs
 * validate(), which expands either variable form, checks that the result exists on disk, and
 * enables OK only when it does. Callers construct the dialog, open it, and then read
 * getTransFile().
 */
package org.eclipse.cdt.launch.ui;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.navigator.ResourceComparator;

public class SelectTransferFileDialog extends TitleAreaDialog {

	/**
	 * Holds the constructor's value and is replaced by each edit of the field and by the two browse
	 * handlers; this is what getTransFile() returns.
	 */
	String fileName;
	String initMsg;
	
	private Button fWorkspaceButton;
	private Button fFileSystemButton;
	private Text fTransFile;
	  
	/**
	 * True only while createDialogArea runs, so that modify events fired during construction skip
	 * validate().
	 */
	private boolean init = false;
	/**
	 * This name is passed to generateVariableExpression, so a workspace pick becomes text of the
	 * form ${workspace_loc:/proj/a.c}, which getPathFromWorkspaceFormat later matches.
	 */
	static final String WORKSPACE_LOC = "workspace_loc";

	/**
	 * A single listener instance serves the text field's modify events and both buttons' selection
	 * events.
	 */
	private WidgetListener fListener = new WidgetListener();

	public SelectTransferFileDialog(Shell parent, String filename) {
		super(parent);
		fileName = filename;
		initMsg = "";
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// setText on the field below fires modifyText. JFace builds the button bar after the
		// dialog area, so validate() would get a null OK button here without this guard.
		init = true;

		setTitle("Select a file to transfer");
		setMessage(initMsg);

		// create a Composite to hold everything
		Composite dialogArea = (Composite) super.createDialogArea(parent);

		dialogArea.setFont(parent.getFont());

		Composite contents = new Composite(dialogArea, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		contents.setLayout(layout);
		contents.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));

		Group group = new Group(contents, SWT.NONE);
		GridLayout grLayout = new GridLayout();
		grLayout.verticalSpacing = 10;
		grLayout.makeColumnsEqualWidth = false;
		group.setLayout(grLayout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		group.setText("File:");

		fTransFile = new Text(group, SWT.SINGLE | SWT.BORDER);
		fTransFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fTransFile.addModifyListener(fListener);
		// A null or empty initial name leaves the field blank. It is validated once the OK button
		// exists, in createContents.
		if ((fileName != null) && (!fileName.isEmpty())) {
			fTransFile.setText(fileName);
		}
		Composite buttonComposite = new Composite(group, SWT.NONE);
		GridLayout buttonLayout = new GridLayout(4, false);
		buttonLayout.marginHeight = 0;
		buttonLayout.marginWidth = 0;
		buttonComposite.setLayout(buttonLayout);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// This empty label takes the spare horizontal width of the four-column row, which pushes
		// the two buttons toward the right edge.
		GridData gd = new GridData(SWT.END, SWT.CENTER, true, false);
		gd.widthHint = 100;
		Label label = new Label(buttonComposite, SWT.NONE);
		label.setLayoutData(gd);

		fWorkspaceButton = new Button(buttonComposite, SWT.PUSH);
		fWorkspaceButton.setText("Workspace...");
		fWorkspaceButton.addSelectionListener(fListener);

		fFileSystemButton = new Button(buttonComposite, SWT.PUSH);
		fFileSystemButton.setText("File System...");
		fFileSystemButton.addSelectionListener(fListener);

		// From here on, each edit triggers validation.
		init = false;
		return dialogArea;

	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		validate();
		return contents;
	}

	public String getTransFile() {
		return fileName;
	}

	protected void handleFileSystemBrowseButtonSelected() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText("Select a file in file system");
		String filename = dialog.open();
		// open() returns null when the user cancels, and the field is then left unchanged. setText
		// also fires validate() through the modify listener.
		if (filename != null) {
			fTransFile.setText(filename);
			fileName = filename;
		}
	}

	protected void handleWorkspaceDirBrowseButtonSelected() {
		ElementTreeSelectionDialog dialog =
				new ElementTreeSelectionDialog(
						getShell(), new WorkbenchLabelProvider(),
						new WorkbenchContentProvider());
		dialog.setTitle("Select a file in workspace");
		
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		dialog.setInput(root);
		dialog.setComparator(new ResourceComparator(ResourceComparator.NAME));
		if (dialog.open() == ElementTreeSelectionDialog.OK) {
			IResource resource = (IResource) dialog.getFirstResult();
			if (resource != null) {
				// getFullPath is relative to the workspace root, so the stored expression stays
				// valid if the workspace moves.
				String filenameString = resource.getFullPath().toOSString();
				IStringVariableManager variableManager = VariablesPlugin.getDefault().getStringVariableManager();
				String expression =
				    variableManager.generateVariableExpression(
				        WORKSPACE_LOC, filenameString);
				
				fTransFile.setText(expression);
				fileName = expression;
			}			
		}
	}

	/**
	 * Path.isValidPath rejects syntactically bad strings before the disk is touched. Any existing
	 * node, whether a file or a directory, returns true.
	 */
	private boolean isValidFileFromFileSystem(String filename) {

		Path path = new Path(filename);
		if(path.isValidPath(filename)) {
			File node = new File(filename);
			if(node.exists())
				return true;
		}

		return false;
	}
	
	
	/**
	 * Returns null when the text doesn't match, when the variable is unknown, when its value is
	 * null, or when resolving it throws.
	 */
	private String getPathFromWorkspaceFormat(String str) {

		//expect string has the format ${WORKSPACE_LOC:(filepath)}
		Pattern workspacePattern = Pattern.compile("^\\$\\{([A-Za-z_]\\w*):(.*)\\}$", Pattern.CASE_INSENSITIVE);
		Matcher workspaceMatcher = workspacePattern.matcher(str);

		if (workspaceMatcher.matches()) {
			String variable = workspaceMatcher.group(1);
			String remaining = workspaceMatcher.group(2);
			// Group 1 may be any identifier, not just workspace_loc, and it is resolved as a
			// dynamic variable.
			IDynamicVariable dynamicVariable = VariablesPlugin.getDefault().getStringVariableManager().getDynamicVariable(variable);
			if (dynamicVariable != null) {
				try {
					// The variable is resolved with no argument, and the captured remainder is
					// appended as text: a value of /ws plus /proj/a.c gives /ws/proj/a.c.
					String value = dynamicVariable.getValue(null);
					if (value != null) {
						return new Path(value.concat(remaining)).toOSString();
					}
				} catch (CoreException e) {
					return null;
				}
			}
		}
		return null;
	}
	
	/**
	 * Handles text like ${NAME}/sub/f.txt. An identifier followed by a colon fails here, so the
	 * two matchers accept disjoint inputs.
	 */
	private String getPathFromVariableFormat(String str) {

		//expect string has the format ${VARIABLE}(filepath)
		Pattern variablePattern = Pattern.compile("^\\$\\{([A-Za-z_]\\w*)}(.*)?$", Pattern.CASE_INSENSITIVE);
		Matcher variableMatcher = variablePattern.matcher(str);

		if (variableMatcher.matches()) {
			String variable = variableMatcher.group(1);
			String remaining = variableMatcher.group(2);
			IDynamicVariable dynamicVariable = VariablesPlugin.getDefault().getStringVariableManager().getDynamicVariable(variable);
			if (dynamicVariable != null) {
				try {
					String value = dynamicVariable.getValue(null);
					if (value != null) {
						return new Path(value.concat(remaining)).toOSString();
					}
				} catch (CoreException e) {
					return null;
				}
			}
		}
		return null;
	}		
	
	public void validate() {
		String msg = null;
		boolean valid = false;
		// After trim() the text is never null, so only emptiness decides the first branch.
		String filename = fTransFile.getText().trim();
		if ((filename != null) && (!filename.isEmpty())) {

			//check for workspace variable format - if matches, expand it
			String path = getPathFromWorkspaceFormat(filename);
			if (path == null) {
				path = getPathFromVariableFormat(filename);
				if (path == null) {
					path = filename;
				}
			}

			if (path != null) {
				valid = isValidFileFromFileSystem(path);
				if (!valid) {
					// The expanded path is reported rather than the typed text, so the user sees
					// what was actually checked.
					msg = "Invalid File:  " + path;
				} 
			}
		} else {
			msg = "File must be specified";
		}

		if (valid) {
			// A valid state restores the initial message and clears any earlier warning.
			setMessage(initMsg);
		} else {
			setMessage(msg, IMessageProvider.WARNING);
		}
		// OK stays disabled until the field names an existing path.
		getButton(IDialogConstants.OK_ID).setEnabled(valid);
	}

	/**
	 * WidgetListener class handles all the selection and modifyText events on the GUI
	 */
	private class WidgetListener extends SelectionAdapter implements
	ModifyListener {

		public void modifyText(ModifyEvent e) {
			// If we are init state then return
			if (init) {
				return;
			}

			// Store the edit, then call the validation routine
			fileName = fTransFile.getText().trim();
			validate();
		}

		/**
		 * Dispatch compares the event source by identity with the two button fields.
		 */
		public void widgetSelected(SelectionEvent e) {
			Object source = e.getSource();
			if (source == fWorkspaceButton) {
				handleWorkspaceDirBrowseButtonSelected();
			} else if (source == fFileSystemButton) {
				handleFileSystemBrowseButtonSelected();
			}
		}
	}
}
