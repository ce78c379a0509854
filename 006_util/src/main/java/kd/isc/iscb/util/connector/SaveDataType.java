/*
 * Classifies the outcome of a data save through two flags per constant. SAVE, INSERT, UPDATE,
 * DELETE and UNKNOWN count as success, FAILED alone counts as failure, and NOP, CANCELLED and
 * EVER_HANDLED count as neither.
 */
package kd.isc.iscb.util.connector;

public enum SaveDataType {

	//成功
	SAVE {

		@Override
		public boolean isSuccessType() {
			return true;
		}

		@Override
		public boolean isFailType() {
			return false;
		}
	},
	
	INSERT {

		@Override
		public boolean isSuccessType() {
			return true;
		}

		@Override
		public boolean isFailType() {
			return false;
		}
	},
	
	UPDATE{

		@Override
		public boolean isSuccessType() {
			return true;
		}

		@Override
		public boolean isFailType() {
			return false;
		}
	},
	
	DELETE{

		@Override
		public boolean isSuccessType() {
			return true;
		}

		@Override
		public boolean isFailType() {
			return false;
		}
	},
	
	NOP {

		@Override
		public boolean isSuccessType() {
			return false;
		}

		@Override
		public boolean isFailType() {
			return false;
		}
	},
	
	//失败
	FAILED {

		@Override
		public boolean isSuccessType() {
			return false;
		}

		@Override
		public boolean isFailType() {
			return true;
		}
	},
	
	//未知
	UNKNOWN{

		// UNKNOWN is treated as a success, not as a failure.
		@Override
		public boolean isSuccessType() {
			return true;
		}

		@Override
		public boolean isFailType() {
			return false;
		}
	},
	
	//放弃
	CANCELLED{

		@Override
		public boolean isSuccessType() {
			return false;
        }

		@Override
		public boolean isFailType() {
			return false;
		}
	},
        
	EVER_HANDLED{
		@Override
		public boolean isSuccessType() {
			return false;
		}

		@Override
		public boolean isFailType() {
			return false;
		}
	};
	
	/**
	 * The two flags are not complements: three constants return false from both.
	 */
	public abstract boolean isSuccessType();
	
	public abstract boolean isFailType();
	
}
