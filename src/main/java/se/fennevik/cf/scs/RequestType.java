/*
 * Maps each kind of client request to the market-model update operation it stands for and to a
 * verb ending in "-ing" for messages. Each constant overrides both abstract methods, so a new
 * constant must define both.
 */
package se.fennevik.cf.scs;

import se.fennevik.cf.fms.common.UpdateOp;

public enum RequestType {
  NEW {
    @Override
    public UpdateOp toUpdateOp() {
      return UpdateOp.ADD;
    }
    @Override
    public String toGerund() {
      return "Adding";
    }
  },
  MODIFY {
    @Override
    public UpdateOp toUpdateOp() {
      return UpdateOp.MODIFY;
    }
    @Override
    public String toGerund() {
      return "Modifying";
    }
  },
  DELETE {
    @Override
    public UpdateOp toUpdateOp() {
      return UpdateOp.DELETE;
    }
    @Override
    public String toGerund() {
      return "Deleting";
    }
  },
  ACCEPT {
    @Override
    public UpdateOp toUpdateOp() {
      // ACCEPT is the only constant with no matching update operation, so callers of toUpdateOp
      // must handle a null result.
      return null;
    }
    @Override
    public String toGerund() {
      return "Accepting";
    }
  },
  REJECT {
    @Override
    public UpdateOp toUpdateOp() {
      return UpdateOp.REJECT;
    }
    @Override
    public String toGerund() {
      return "Rejecting";
    }
  };

  public abstract UpdateOp toUpdateOp();
  public abstract String toGerund();
}
