/*
 * Runs inside the workbench (Tycho's UI harness, on the UI thread). Each test opens the dialog on
 * the workbench window's shell, as a calling plug-in does, and works it through its widgets. The
 * nested browse dialogs are driven from the display's queue while they run.
 */
package org.eclipse.cdt.launch.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SelectTransferFileDialogTest {

	static String root;
	static File picked;
	Probe dialog;

	/** Opens without blocking, and reaches the protected OK button. */
	static class Probe extends SelectTransferFileDialog {
		/**
		 * Opens the dialog as soon as it is built; with blocking turned off, open() returns once
		 * the shell is showing, so the test keeps driving widgets on the same UI thread.
		 */
		Probe(String name) {
			super(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), name);
			setBlockOnOpen(false);
			open();
		}

		Text field() {
			// Depends on the layout: the text field is taken to be the first child of the first
			// Group found depth-first.
			return (Text) find(getShell(), Group.class).get(0).getChildren()[0];
		}

		void type(String text) {
			field().setText(text);
		}

		boolean okEnabled() {
			return getButton(IDialogConstants.OK_ID).isEnabled();
		}

		boolean warned() {
			// Compares by identity with JFace's shared warning image, so any label showing that
			// image counts as a warning.
			Object warning = JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_WARNING);
			return find(getShell(), Label.class).stream().anyMatch(l -> l.getImage() == warning);
		}
	}

	@BeforeAll
	static void workspace() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("proj");
		// Files are added only when the project is new, so a workspace reused between runs keeps
		// what it already holds.
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			for (String name : new String[] { "B.c", "a.c" }) {
				project.getFile(name).create(new ByteArrayInputStream(new byte[0]), true, null);
			}
		}
		// File-system location of the workspace root, used to build the expanded paths expected in
		// messages, e.g. root + "/proj/none.c".
		root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		// Lower case only, so that the chooser can be typed into without Shift.
		picked = File.createTempFile("transfer", ".txt", new File("/tmp"));
		picked.deleteOnExit();
	}

	@AfterEach
	void close() {
		// Closing here also covers a test whose assertion failed while its dialog was still open.
		if (dialog != null) {
			dialog.close();
		}
	}

	/**
	 * Walks depth-first, parent before children; a matching control is collected and still
	 * descended into, so results come in widget-tree order.
	 */
	static <T> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	static void press(Shell shell, String text) {
		// Fires Selection straight at the first button with exactly this text and throws if none
		// matches. For a browse button this call runs the nested dialog and returns only after it
		// closes.
		find(shell, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow()
				.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Types into the native chooser once it is up, a key at a time as a user does: Ctrl+L and the
	 * path when one is given, then, after a pause for the chooser's completion, the closing key.
	 */
	static void typeLater(String path, int closingKey) {
		// Builds the whole key sequence up front, e.g. path "ab" gives 4 Ctrl+L events, 4
		// character events and 2 closing events, 10 in all.
		List<Event> keys = new ArrayList<>();
		if (path != null) {
			keys.add(key(SWT.KeyDown, SWT.CTRL, '\0'));
			keys.add(key(SWT.KeyDown, 0, 'l'));
			keys.add(key(SWT.KeyUp, 0, 'l'));
			keys.add(key(SWT.KeyUp, SWT.CTRL, '\0'));
			for (char c : path.toCharArray()) {
				keys.add(key(SWT.KeyDown, 0, c));
				keys.add(key(SWT.KeyUp, 0, c));
			}
		}
		keys.add(key(SWT.KeyDown, closingKey, '\0'));
		keys.add(key(SWT.KeyUp, closingKey, '\0'));
		Display display = Display.getCurrent();
		// One-element arrays let the lambda advance the counter and reschedule itself.
		int[] at = { 0 };
		Runnable[] next = new Runnable[1];
		next[0] = () -> {
			display.post(keys.get(at[0]++));
			if (at[0] < keys.size()) {
				// After each post the next key waits 30 ms, except the closing KeyDown: with 10
				// keys, once index 7 is posted at becomes 8, which equals size - 2, so 1000 ms
				// pass before it.
				display.timerExec(at[0] == keys.size() - 2 ? 1000 : 30, next[0]);
			}
		};
		// The first key waits 2000 ms so that the chooser opened by the caller's following press
		// is up; the timer fires from inside the chooser's event loop.
		display.timerExec(2000, next[0]);
	}

	static Event key(int type, int keyCode, char character) {
		Event key = new Event();
		key.type = type;
		key.keyCode = keyCode;
		key.character = character;
		return key;
	}

	/** Picks proj/a.c in the workspace tree, or cancels; returns the names shown under proj. */
	static List<String> browseWorkspace(Probe dialog, boolean pick) {
		List<String> names = new ArrayList<>();
		// Queued before the press, so it runs from the nested dialog's event loop once that dialog
		// is open; names is filled by the time press returns.
		Display.getCurrent().asyncExec(() -> {
			Shell shell = Arrays.stream(Display.getCurrent().getShells())
					.filter(s -> s.getText().equals("Select a file in workspace")).findFirst().orElseThrow();
			Tree tree = find(shell, Tree.class).get(0);
			TreeItem project = Arrays.stream(tree.getItems()).filter(i -> i.getText().equals("proj")).findFirst()
					.orElseThrow();
			Event expand = new Event();
			expand.item = project;
			// setExpanded alone sends no Expand event, so one is sent first, letting a viewer that
			// fills children on demand create the items under proj before they are read.
			tree.notifyListeners(SWT.Expand, expand);
			project.setExpanded(true);
			for (TreeItem item : project.getItems()) {
				names.add(item.getText());
				if (item.getText().equals("a.c")) {
					tree.setSelection(item);
					Event select = new Event();
					select.item = item;
					// setSelection does not notify listeners, so a Selection event is sent for the
					// dialog to take up the choice.
					tree.notifyListeners(SWT.Selection, select);
				}
			}
			press(shell, pick ? "OK" : "Cancel");
		});
		press(dialog.getShell(), "Workspace...");
		return names;
	}

	@Test
	public void opensWithTitleFieldAndButtons() {
		dialog = new Probe("/some/name");
		assertTrue(find(dialog.getShell(), Label.class).stream()
				.anyMatch(l -> l.getText().equals("Select a file to transfer")));
		assertEquals("File:", find(dialog.getShell(), Group.class).get(0).getText());
		assertEquals("/some/name", dialog.field().getText());
		List<String> buttons = find(dialog.getShell(), Button.class).stream().map(Button::getText).toList();
		assertEquals(List.of("Workspace...", "File System..."), buttons.subList(0, 2));
		assertTrue(buttons.containsAll(List.of("OK", "Cancel")));
		// The initial name is checked before any edit.
		assertFalse(dialog.okEnabled());
		dialog.close();
		// A null and an empty initial name both give an empty field and a disabled OK.
		for (String blank : new String[] { null, "" }) {
			dialog = new Probe(blank);
			assertEquals("", dialog.field().getText());
			assertFalse(dialog.okEnabled());
			dialog.close();
		}
		dialog = new Probe(picked.getPath());
		assertTrue(dialog.okEnabled());
	}

	@Test
	public void checksTypedPath() {
		dialog = new Probe(null);
		dialog.type("/no/such/file");
		// The expected text keeps two spaces after the colon.
		assertEquals("Invalid File:  /no/such/file", dialog.getMessage());
		assertTrue(dialog.warned());
		assertFalse(dialog.okEnabled());

		dialog.type(picked.getPath());
		assertEquals("", dialog.getMessage());
		assertFalse(dialog.warned());
		assertTrue(dialog.okEnabled());

		dialog.type("  ");
		// Input made only of blanks gets the missing-file message, not the invalid-file one.
		assertEquals("File must be specified", dialog.getMessage());
		assertTrue(dialog.warned());
		assertFalse(dialog.okEnabled());

		// A folder counts as existing.
		dialog.type(root);
		assertTrue(dialog.okEnabled());
	}

	@Test
	public void expandsVariablesBeforeChecking() {
		dialog = new Probe(null);
		dialog.type("${workspace_loc:/proj/a.c}");
		assertTrue(dialog.okEnabled());
		dialog.type("${workspace_loc:/proj/none.c}");
		// The message shows the path after expansion, not the expression typed.
		assertEquals("Invalid File:  " + root + "/proj/none.c", dialog.getMessage());
		assertFalse(dialog.okEnabled());

		dialog.type("${workspace_loc}/proj/a.c");
		assertTrue(dialog.okEnabled());
		dialog.type("${workspace_loc}/proj/none.c");
		assertEquals("Invalid File:  " + root + "/proj/none.c", dialog.getMessage());

		// An unknown variable is checked as typed.
		dialog.type("${no_such_var:/proj/a.c}");
		// A variable that cannot be resolved is left unexpanded in the message.
		assertEquals("Invalid File:  ${no_such_var:/proj/a.c}", dialog.getMessage());
		assertFalse(dialog.okEnabled());
	}

	@Test
	public void browsesFileSystem() {
		dialog = new Probe("start");
		// Scheduled before the press, because the press blocks inside the native chooser until it
		// closes.
		typeLater(picked.getPath(), SWT.CR);
		press(dialog.getShell(), "File System...");
		assertEquals(picked.getPath(), dialog.field().getText());
		assertTrue(dialog.okEnabled());
		assertEquals(picked.getPath(), dialog.getTransFile());
	}

	@Test
	public void browsesWorkspaceSortedByName() {
		dialog = new Probe("start");
		// By name, as a person reads it, where the workspace itself lists B.c before a.c.
		assertEquals(List.of("a.c", "B.c"),
				browseWorkspace(dialog, true).stream().filter(n -> n.endsWith(".c")).toList());
		// A workspace pick is stored as a workspace_loc expression rather than an absolute path.
		assertEquals("${workspace_loc:/proj/a.c}", dialog.field().getText());
		assertTrue(dialog.okEnabled());
		press(dialog.getShell(), "OK");
		assertEquals("${workspace_loc:/proj/a.c}", dialog.getTransFile());
	}

	@Test
	public void cancelledBrowsesLeaveFieldAndResult() {
		dialog = new Probe("start");
		dialog.type("typed");
		browseWorkspace(dialog, false);
		// No path is typed, so only Escape is sent and the chooser closes with no choice.
		typeLater(null, SWT.ESC);
		press(dialog.getShell(), "File System...");
		assertEquals("typed", dialog.field().getText());
		// Without OK being pressed, getTransFile here still gives the field's text.
		assertEquals("typed", dialog.getTransFile());
	}

	@Test
	public void returnsTypedPathAfterOk() {
		dialog = new Probe("start");
		dialog.type(picked.getPath());
		press(dialog.getShell(), "OK");
		// Pressing OK through its Selection listener closes the dialog with Dialog.OK and keeps
		// the typed path as the result.
		assertEquals(Dialog.OK, dialog.getReturnCode());
		assertEquals(picked.getPath(), dialog.getTransFile());
	}
}
