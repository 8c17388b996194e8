/*
 * Declares a viewer type whose constructor takes a Resource and does nothing with it.
 */
package com.dortaro.educloud.tools.paper;

import com.dortaro.educloud.tools.core.Resource;

public class PaperViewer {

	public PaperViewer( Resource res ){
	}
}
