/*
 * Loads VTK's native libraries into the JVM so that the vtk Java classes can reach native code,
 * and offers three ways to do it. loadReq loads only the modules this package needs. On
 * non-Windows systems it hands a library directory to VTK's own loader; on Windows it loads a
 * fixed list with System.loadLibrary. loadAll loads a much longer fixed list, and
 * discoverLoadOrder finds a workable order for the files in a directory by retrying them. main is
 * a diagnostic that loads the same list as loadReq, then tries to create several vtk classes,
 * printing LOADED or ERROR for each item.
 */
package inferno.io.fdsout;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * A class that will load the VTK Java DLLs.
 */
public class VtkLibLoader {

	/**
	 * Keeps retrying the DLLs in a directory until each one loads, printing
	 * the order that worked.
	 */
	public static void discoverLoadOrder(File dir) {
		// Keeps names ending in "dll" in any letter case, so both vtkzlib-6.3.dll and
		// vtkzlib-6.3.DLL pass; listFiles returns null when dir is not a readable directory.
		File[] dlls = dir.listFiles(new FilenameFilter() {
			@Override public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith("dll");
			}});
		// A null listing becomes an empty deque, so the loop below does nothing and nothing is
		// printed.
		Deque<File> deque = dlls != null ? 
				new ArrayDeque<File>(Arrays.asList(dlls)) : 
				new ArrayDeque<File>();
		// The deque only shrinks when a load succeeds, so the loop ends only once every listed
		// file has loaded.
		while (!deque.isEmpty()) {
			File dll = deque.removeFirst();
			try {
				// System.loadLibrary wants the bare name and adds the platform suffix itself, so
				// "vtkCommonCore-6.3.dll" becomes "vtkCommonCore-6.3". The name is looked up on
				// java.library.path, not in dir.
				String libName = dll.getName().replaceAll("(?i)\\.dll$", "");
				System.loadLibrary(libName);
				// Each line printed is a ready Java statement, and lines come out in the order
				// that succeeded, so the output can be pasted in as a load list like the ones
				// below.
				System.out.println("System.loadLibrary(\"" + libName + "\");");
			} catch (UnsatisfiedLinkError e) {
				// A library that failed, typically because something it links against is not
				// loaded yet, goes to the back and is tried again after the rest. For the listing
				// [A, B] where A needs B: A fails and the deque becomes [B, A], then B loads, then
				// A loads, so B is printed before A.
				deque.addLast(dll);
			}
		}
	}

	/**
	 * Loads just the core, data-model, execution-model and filters-core modules with their Java
	 * wrappers, which is the set main also checks.
	 */
	public static void loadReq() {
		if (!System.getProperty("os.name").startsWith("Windows")) { // VTK 9's Java libraries, in Debian's folder unless vtk.lib.dir names one
			// On 64-bit x86 Linux the JVM reports "amd64", but the library folder uses "x86_64",
			// giving /usr/lib/x86_64-linux-gnu/java/vtk-Linux-x86_64.
			String arch = System.getProperty("os.arch").replace("amd64", "x86_64");
			// An existing vtk.lib.dir is written back unchanged, so only an unset property
			// receives the default path.
			System.setProperty("vtk.lib.dir", System.getProperty("vtk.lib.dir", "/usr/lib/" + arch + "-linux-gnu/java/vtk-Linux-" + arch));
			vtk.vtkNativeLibrary.LoadNativeLibraries(vtk.vtkNativeLibrary.vtkCommonCore, vtk.vtkNativeLibrary.vtkCommonDataModel,
					vtk.vtkNativeLibrary.vtkCommonExecutionModel, vtk.vtkNativeLibrary.vtkFiltersCore);
			// Returning here keeps the Windows list below from being tried on other systems.
			return;
		}
		// Dependency order: each versioned native library comes before the Java wrapper indented
		// beneath it, and vtkWrappingJava-6.3 comes before any wrapper.
		String[] reqLibs = new String[] {
			"vtksys-6.3",
			"vtkCommonCore-6.3", 
			"vtkWrappingJava-6.3",
				"vtkCommonCoreJava", 
			"vtkCommonMisc-6.3", 
			"vtkCommonSystem-6.3",
			"vtkCommonMath-6.3",
				"vtkCommonMathJava",
			"vtkCommonTransforms-6.3",
				"vtkCommonTransformsJava",
			"vtkCommonDataModel-6.3",
				"vtkCommonDataModelJava",
			"vtkCommonExecutionModel-6.3",
				"vtkCommonExecutionModelJava",
			"vtkFiltersCore-6.3", 
				"vtkFiltersCoreJava",
		};
		System.out.println("Loading VTK libs...");
		long start = System.nanoTime();
		// No catch: the first UnsatisfiedLinkError leaves the method, the libraries after it stay
		// unloaded, and "Done" is not printed.
		for (String lib: reqLibs)
			System.loadLibrary(lib);
		// nanoTime gives nanoseconds, so dividing by 1e9 gives seconds; for example, 1,234,000,000
		// ns prints as "Done (1.234 s)".
		double elapsed = (System.nanoTime() - start) / 1e9;
		System.out.printf("Done (%.3f s)%n", elapsed);
	}

	/**
	 * Loads the full VTK 6.3 set in one fixed order and catches nothing, so a single missing
	 * library stops every load after it.
	 */
	public static void loadAll() {
		// Bundled third-party libraries are loaded first, ahead of the vtkCommon modules.
		System.loadLibrary("vtkalglib-6.3");
		System.loadLibrary("vtkDICOMParser-6.3");
		System.loadLibrary("vtkexpat-6.3");
		System.loadLibrary("vtkjpeg-6.3");
		System.loadLibrary("vtkjsoncpp-6.3");
		System.loadLibrary("vtkoggtheora-6.3");
		System.loadLibrary("vtkproj4-6.3");
		System.loadLibrary("vtksys-6.3");
		System.loadLibrary("vtkverdict-6.3");
		System.loadLibrary("vtkzlib-6.3");
		System.loadLibrary("vtkCommonCore-6.3");
		System.loadLibrary("vtkCommonMath-6.3");
		System.loadLibrary("vtkCommonMisc-6.3");
		System.loadLibrary("vtkCommonSystem-6.3");
		System.loadLibrary("vtkCommonTransforms-6.3");
		System.loadLibrary("vtkfreetype-6.3");
		System.loadLibrary("vtkftgl-6.3");
		System.loadLibrary("vtkhdf5-6.3");
		System.loadLibrary("vtkhdf5_hl-6.3");
		System.loadLibrary("vtklibxml2-6.3");
		System.loadLibrary("vtkmetaio-6.3");
		System.loadLibrary("vtkNetCDF-6.3");
		System.loadLibrary("vtkNetCDF_cxx-6.3");
		System.loadLibrary("vtkpng-6.3");
		System.loadLibrary("vtktiff-6.3");
		// vtkWrappingJava-6.3 is loaded before the first Java wrapper, vtkCommonCoreJava, two
		// lines below.
		System.loadLibrary("vtkWrappingJava-6.3");
		System.loadLibrary("vtkCommonColor-6.3");
		System.loadLibrary("vtkCommonCoreJava");
		System.loadLibrary("vtkCommonDataModel-6.3");
		System.loadLibrary("vtkCommonExecutionModel-6.3");
		System.loadLibrary("vtkCommonExecutionModelJava");
		System.loadLibrary("vtkCommonMathJava");
		System.loadLibrary("vtkCommonMiscJava");
		System.loadLibrary("vtkCommonSystemJava");
		System.loadLibrary("vtkCommonTransformsJava");
		System.loadLibrary("vtkexoIIc-6.3");
		System.loadLibrary("vtkFiltersCore-6.3");
		System.loadLibrary("vtkFiltersGeometry-6.3");
		System.loadLibrary("vtkFiltersGeometryJava");
		System.loadLibrary("vtkFiltersHyperTree-6.3");
		System.loadLibrary("vtkFiltersProgrammable-6.3");
		System.loadLibrary("vtkFiltersProgrammableJava");
		System.loadLibrary("vtkFiltersSelection-6.3");
		System.loadLibrary("vtkFiltersSelectionJava");
		System.loadLibrary("vtkFiltersVerdict-6.3");
		System.loadLibrary("vtkFiltersVerdictJava");
		System.loadLibrary("vtkgl2ps-6.3");
		System.loadLibrary("vtkImagingCore-6.3");
		System.loadLibrary("vtkImagingFourier-6.3");
		System.loadLibrary("vtkImagingHybrid-6.3");
		System.loadLibrary("vtkImagingHybridJava");
		System.loadLibrary("vtkImagingMath-6.3");
		System.loadLibrary("vtkImagingMathJava");
		System.loadLibrary("vtkImagingSources-6.3");
		System.loadLibrary("vtkImagingSourcesJava");
		System.loadLibrary("vtkImagingStatistics-6.3");
		System.loadLibrary("vtkImagingStatisticsJava");
		System.loadLibrary("vtkIOCore-6.3");
		System.loadLibrary("vtkIOCoreJava");
		System.loadLibrary("vtkIOEnSight-6.3");
		System.loadLibrary("vtkIOEnSightJava");
		System.loadLibrary("vtkIOGeometry-6.3");
		System.loadLibrary("vtkIOGeometryJava");
		System.loadLibrary("vtkIOImage-6.3");
		System.loadLibrary("vtkIOImageJava");
		System.loadLibrary("vtkIOLegacy-6.3");
		System.loadLibrary("vtkIOLegacyJava");
		System.loadLibrary("vtkIOMovie-6.3");
		System.loadLibrary("vtkIOMovieJava");
		System.loadLibrary("vtkIONetCDF-6.3");
		System.loadLibrary("vtkIONetCDFJava");
		System.loadLibrary("vtkIOPLY-6.3");
		System.loadLibrary("vtkIOPLYJava");
		System.loadLibrary("vtkIOSQL-6.3");
		System.loadLibrary("vtkIOSQLJava");
		System.loadLibrary("vtkIOVideo-6.3");
		System.loadLibrary("vtkIOVideoJava");
		System.loadLibrary("vtkIOXMLParser-6.3");
		System.loadLibrary("vtkIOXMLParserJava");
		System.loadLibrary("vtkParallelCore-6.3");
		System.loadLibrary("vtkParallelCoreJava");
		// Some wrappers are loaded well after their native library, once the libraries they need
		// are in place; vtkCommonColorJava, for example, follows vtkCommonColor-6.3 by more than
		// fifty lines.
		System.loadLibrary("vtkCommonColorJava");
		System.loadLibrary("vtkCommonComputationalGeometry-6.3");
		System.loadLibrary("vtkCommonDataModelJava");
		System.loadLibrary("vtkFiltersAMR-6.3");
		System.loadLibrary("vtkFiltersAMRJava");
		System.loadLibrary("vtkFiltersCoreJava");
		System.loadLibrary("vtkFiltersGeneral-6.3");
		System.loadLibrary("vtkFiltersGeneralJava");
		System.loadLibrary("vtkFiltersHyperTreeJava");
		System.loadLibrary("vtkFiltersSMP-6.3");
		System.loadLibrary("vtkFiltersSMPJava");
		System.loadLibrary("vtkFiltersSources-6.3");
		System.loadLibrary("vtkFiltersSourcesJava");
		System.loadLibrary("vtkFiltersStatistics-6.3");
		System.loadLibrary("vtkFiltersStatisticsJava");
		System.loadLibrary("vtkFiltersTexture-6.3");
		System.loadLibrary("vtkFiltersTextureJava");
		System.loadLibrary("vtkImagingColor-6.3");
		System.loadLibrary("vtkImagingCoreJava");
		System.loadLibrary("vtkImagingFourierJava");
		System.loadLibrary("vtkImagingGeneral-6.3");
		System.loadLibrary("vtkImagingGeneralJava");
		System.loadLibrary("vtkImagingMorphological-6.3");
		System.loadLibrary("vtkImagingMorphologicalJava");
		System.loadLibrary("vtkImagingStencil-6.3");
		System.loadLibrary("vtkImagingStencilJava");
		System.loadLibrary("vtkIOAMR-6.3");
		System.loadLibrary("vtkIOAMRJava");
		System.loadLibrary("vtkIOExodus-6.3");
		System.loadLibrary("vtkIOExodusJava");
		System.loadLibrary("vtkIOLSDyna-6.3");
		System.loadLibrary("vtkIOLSDynaJava");
		System.loadLibrary("vtkIOXML-6.3");
		System.loadLibrary("vtkIOXMLJava");
		System.loadLibrary("vtkCommonComputationalGeometryJava");
		System.loadLibrary("vtkFiltersExtraction-6.3");
		System.loadLibrary("vtkFiltersExtractionJava");
		System.loadLibrary("vtkFiltersFlowPaths-6.3");
		System.loadLibrary("vtkFiltersFlowPathsJava");
		System.loadLibrary("vtkFiltersGeneric-6.3");
		System.loadLibrary("vtkFiltersGenericJava");
		System.loadLibrary("vtkFiltersImaging-6.3");
		System.loadLibrary("vtkFiltersImagingJava");
		System.loadLibrary("vtkFiltersModeling-6.3");
		System.loadLibrary("vtkFiltersModelingJava");
		System.loadLibrary("vtkImagingColorJava");
		System.loadLibrary("vtkInfovisCore-6.3");
		System.loadLibrary("vtkInfovisCoreJava");
		System.loadLibrary("vtkInfovisLayout-6.3");
		System.loadLibrary("vtkInfovisLayoutJava");
		System.loadLibrary("vtkIOInfovis-6.3");
		System.loadLibrary("vtkIOInfovisJava");
		System.loadLibrary("vtkIOParallelXML-6.3");
		System.loadLibrary("vtkIOParallelXMLJava");
		System.loadLibrary("vtkRenderingCore-6.3");
		System.loadLibrary("vtkRenderingCoreJava");
		System.loadLibrary("vtkRenderingFreeType-6.3");
		System.loadLibrary("vtkRenderingFreeTypeJava");
		System.loadLibrary("vtkRenderingImage-6.3");
		System.loadLibrary("vtkRenderingImageJava");
		System.loadLibrary("vtkRenderingLabel-6.3");
		System.loadLibrary("vtkRenderingLabelJava");
		System.loadLibrary("vtkRenderingLOD-6.3");
		System.loadLibrary("vtkRenderingLODJava");
		System.loadLibrary("vtkRenderingOpenGL-6.3");
		System.loadLibrary("vtkRenderingOpenGLJava");
		System.loadLibrary("vtkRenderingVolume-6.3");
		System.loadLibrary("vtkRenderingVolumeJava");
		System.loadLibrary("vtkRenderingVolumeOpenGL-6.3");
		System.loadLibrary("vtkRenderingVolumeOpenGLJava");
		System.loadLibrary("vtkViewsCore-6.3");
		System.loadLibrary("vtkViewsCoreJava");
		System.loadLibrary("vtkDomainsChemistry-6.3");
		System.loadLibrary("vtkDomainsChemistryJava");
		System.loadLibrary("vtkFiltersHybrid-6.3");
		System.loadLibrary("vtkFiltersHybridJava");
		System.loadLibrary("vtkFiltersParallel-6.3");
		// vtkFiltersParallelImaging-6.3 is loaded here, but its wrapper waits until after
		// vtkChartsCoreJava.
		System.loadLibrary("vtkFiltersParallelImaging-6.3");
		System.loadLibrary("vtkFiltersParallelJava");
		System.loadLibrary("vtkInteractionStyle-6.3");
		System.loadLibrary("vtkInteractionStyleJava");
		System.loadLibrary("vtkIOImport-6.3");
		System.loadLibrary("vtkIOImportJava");
		System.loadLibrary("vtkIOMINC-6.3");
		System.loadLibrary("vtkIOMINCJava");
		System.loadLibrary("vtkIOParallel-6.3");
		System.loadLibrary("vtkIOParallelJava");
		System.loadLibrary("vtkRenderingAnnotation-6.3");
		System.loadLibrary("vtkRenderingAnnotationJava");
		System.loadLibrary("vtkRenderingContext2D-6.3");
		System.loadLibrary("vtkRenderingContext2DJava");
		System.loadLibrary("vtkRenderingContextOpenGL-6.3");
		System.loadLibrary("vtkRenderingContextOpenGLJava");
		System.loadLibrary("vtkRenderingGL2PS-6.3");
		System.loadLibrary("vtkRenderingGL2PSJava");
		System.loadLibrary("vtkRenderingLIC-6.3");
		System.loadLibrary("vtkRenderingLICJava");
		System.loadLibrary("vtkViewsContext2D-6.3");
		System.loadLibrary("vtkViewsContext2DJava");
		System.loadLibrary("vtkChartsCore-6.3");
		System.loadLibrary("vtkChartsCoreJava");
		System.loadLibrary("vtkFiltersParallelImagingJava");
		System.loadLibrary("vtkInteractionWidgets-6.3");
		System.loadLibrary("vtkInteractionWidgetsJava");
		System.loadLibrary("vtkIOExport-6.3");
		System.loadLibrary("vtkIOExportJava");
		System.loadLibrary("vtkViewsInfovis-6.3");
		System.loadLibrary("vtkViewsInfovisJava");
		System.loadLibrary("vtkGeovisCore-6.3");
		System.loadLibrary("vtkGeovisCoreJava");
		System.loadLibrary("vtkInteractionImage-6.3");
		System.loadLibrary("vtkInteractionImageJava");
		
	}
	
	/**
	 * Reports per item instead of stopping at the first failure, so one run shows every library
	 * and class that cannot be loaded.
	 */
	public static void main(String[] args) {
		// The same names and order as the Windows list in loadReq.
		String[] libs = {
			"vtksys-6.3",
			"vtkCommonCore-6.3", 
			"vtkWrappingJava-6.3",
			"vtkCommonCoreJava", 
			"vtkCommonMisc-6.3", 
			"vtkCommonSystem-6.3",
			"vtkCommonMath-6.3",
			"vtkCommonMathJava",
			"vtkCommonTransforms-6.3",
			"vtkCommonTransformsJava",
			"vtkCommonDataModel-6.3",
			"vtkCommonDataModelJava",
			"vtkCommonExecutionModel-6.3",
			"vtkCommonExecutionModelJava",
			"vtkFiltersCore-6.3", 
			"vtkFiltersCoreJava"
				
	};
		// vtk.vtkDataObject appears twice, so it is created twice and gets two status lines.
		String[] classes = {
				"vtk.vtkDataObject",
				"vtk.vtkFloatArray",
				"vtk.vtkMultiPieceDataSet",
				"vtk.vtkRectilinearGrid",
				"vtk.vtkCompositeDataProbeFilter",
				"vtk.vtkDataArray",
				"vtk.vtkDataObject",
				"vtk.vtkDataSet",
				"vtk.vtkPoints",
				"vtk.vtkUnstructuredGrid"
		};
		// Each load has its own try, so a failure prints ERROR and the loop goes on to the next
		// name. This differs from loadReq, where the first failure ends the method.
		for (String lib: libs) {
			try {
				// print without a newline keeps the name and its LOADED or ERROR result on one
				// line.
				System.out.print("Loading library \"" + lib + "\"...");
				System.loadLibrary(lib);
				System.out.println("LOADED");
			} catch (Throwable e) {
				System.out.println("ERROR");
			}
		}
		// A blank line separates the library results from the class results.
		System.out.println();
		for (String clazz: classes) {
			try {
				System.out.print("Loading class \"" + clazz + "\"...");
				// forName loads and initializes the class, and newInstance also runs its
				// no-argument constructor, so errors that appear only when an object is built are
				// reported too.
				Class.forName(clazz).newInstance();
				System.out.println("LOADED");
			} catch (Throwable e) {
				System.out.println("ERROR");
			}
		}
	}
	
}
