/*
 * The example host: an Eclipse application that runs a minimal workbench on the workspace given
 * with -data, opens the project "example" (the folder <workspace>/example), then opens
 * SelectTransferFileDialog with the initial name given on the command line, prints
 * getTransFile() once the dialog closes, and closes the workbench.
 */
package org.eclipse.cdt.launch.ui;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.IDE;

public class SelectTransferFileExample implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		String name = args.length > 0 ? args[0] : null;
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public void initialize(IWorkbenchConfigurer configurer) {
					// Without the IDE's resource adapters the workspace browse shows no resources.
					IDE.registerAdapters();
				}

				@Override
				public String getInitialWindowPerspectiveId() {
					return null;
				}

				@Override
				public void postStartup() {
					display.asyncExec(() -> {
						try {
							IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("example");
							if (!project.exists()) {
								project.create(null);
							}
							project.open(null);
							project.refreshLocal(IResource.DEPTH_INFINITE, null);
							SelectTransferFileDialog dialog = new SelectTransferFileDialog(
									getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow().getShell(), name);
							dialog.open();
							System.out.println(dialog.getTransFile());
						} catch (CoreException e) {
							e.printStackTrace();
						}
						getWorkbenchConfigurer().getWorkbench().close();
					});
				}

				@Override
				public boolean preShutdown() {
					try {
						ResourcesPlugin.getWorkspace().save(true, null);
					} catch (CoreException e) {
						e.printStackTrace();
					}
					return true;
				}
			});
		} finally {
			display.dispose();
		}
		return EXIT_OK;
	}

	@Override
	public void stop() {
	}
}
