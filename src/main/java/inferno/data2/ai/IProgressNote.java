/*
 * Progress is reported as note objects that can be compared with an earlier note. The two shared
 * constants ignore their arguments and answer true or false every time.
 */
package inferno.data2.ai;

import inferno.sim.KB;

public interface IProgressNote {

	boolean isMakingProgress(KB kb, Object key, IProgressNote prevNote);
	
	public static final IProgressNote PROGRESSING = new IProgressNote() {
		
		@Override
		public boolean isMakingProgress(KB kb, Object key, IProgressNote prevNote) {
			return true;
		}
	};
	
	public static final IProgressNote NOT_PROGRESSING = new IProgressNote() {
		
		@Override
		public boolean isMakingProgress(KB kb, Object key, IProgressNote prevNote) {
			return false;
		}
	};
}
