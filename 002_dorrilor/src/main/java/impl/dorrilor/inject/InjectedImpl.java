package impl.dorrilor.inject;

import java.lang.bytecode.Element;
import java.lang.bytecode.ExtBytecode;
import java.lang.bytecode.ExtCode;
import java.lang.bytecode.ExtCodeCatchs;
import java.lang.bytecode.ExtCodeLines;
import java.lang.bytecode.ExtCodeVars;
import java.lang.bytecode.ExtConstants;
import java.lang.bytecode.ExtProcedure;
import java.lang.bytecode.Instruction;
import java.lang.bytecode.Opcode;
import java.lang.reflect.ProcKind;
import java.util.Arrays;
import java.util.Bytes;

import dorrilor.inject.InjectException;
import dorrilor.inject.Injected;
import dorrilor.inject.InjectedArgs;
import dorrilor.inject.InjectedResult;

/**
 * class to inject a method using the ad-hoc bytecode api.<br/>
 */
public final class InjectedImpl extends Injected {
	/** provider for loader */
	public static final PProvider<Injected.Provider> P = new PProvider<Injected.Provider>() {
		@Override
		public Injected.Provider provide(final ExtBytecode b) {
			return new InjectedImpl.Provider(b);
		}
	};

	/** provider for loader */
	public static class Provider implements Injected.Provider<InjectedImpl> {
		/** bytecode */
		final ExtBytecode bytes;
		/** cons */
		final ExtConstants cons;

		/** cci */
		private int ciReadArgC;
		/** cci */
		private int ciReadResultC;

		/** cci */
		private int ciReadArgN;
		/** utf */
		private int ciReadArg;
		/**
		 * cci <br/>
		 * [int,boolean] Object
		 */
		private int ciReadArgBool;
		/**
		 * cci <br/>
		 * [int,char] Object
		 */
		private int ciReadArgChar;
		/**
		 * cci <br/>
		 * [int,int,byte,short] Object
		 */
		private int ciReadArgInt;
		/**
		 * cci <br/>
		 * [int,long] Object
		 */
		private int ciReadArgLong;
		/**
		 * cci <br/>
		 * [int,float] Object
		 */
		private int ciReadArgFloat;
		/**
		 * cci <br/>
		 * [int,double] Object
		 */
		private int ciReadArgDouble;
		/**
		 * cci <br/>
		 * [int,Object,arry] Object
		 */
		private int ciReadArgObj;

		/** utf */
		private int ciReadResult;
		/**
		 * cci <br/>
		 * [boolean, Object] void
		 */
		private int ciReadResultBool;
		/**
		 * cci <br/>
		 * [char, Object] void
		 */
		private int ciReadResultChar;
		/**
		 * cci <br/>
		 * [int,byte,short, Object] void
		 */
		private int ciReadResultInt;
		/**
		 * cci <br/>
		 * [long, Object] void
		 */
		private int ciReadResultLong;
		/**
		 * cci <br/>
		 * [float, Object] void
		 */
		private int ciReadResultFloat;
		/**
		 * cci <br/>
		 * [double, Object] void
		 */
		private int ciReadResultDouble;
		/**
		 * cci <br/>
		 * [Object,arry, Object] void
		 */
		private int ciReadResultObj;

		/**
		 * construct
		 *
		 * @param b
		 *            bytecode
		 */
		private Provider(final ExtBytecode b) {
			this.bytes = b;
			this.cons = this.bytes.getCons();
		}

		@Override
		public InjectedImpl provide(final ExtProcedure injected, final Instruction ins)
				throws Exception {
			return new InjectedImpl(this, injected, ins);
		}

		@Override
		public ExtBytecode getBytecode() {
			return this.bytes;
		}

		/** make ci --> InjectedArgs */
		int ciReadArgC() {
			// Constant pool index 0 is never valid, so 0 means the entry has not been added yet.
			// Each entry is appended at most once per Provider.
			if (this.ciReadArgC <= 0)
				this.ciReadArgC = this.cons
						.appendClass(this.cons.appendUtf(InjectedArgs.class.getInternalUtf()));
			return this.ciReadArgC;
		}

		/** make ci --> InjectedResult */
		int ciReadResultC() {
			if (this.ciReadResultC <= 0)
				this.ciReadResultC = this.cons
						.appendClass(this.cons.appendUtf(InjectedResult.class.getInternalUtf()));
			return this.ciReadResultC;
		}

		/** make ci --> InjectedArgs.readArgN(int) */
		int ciReadArgN() {
			if (this.ciReadArgN <= 0)
				this.ciReadArgN = this.cons.appendIproc(this.ciReadArgC(), this.cons.appendNameDesc(
						this.cons.appendUtf(Element.chars2Utf("readArgN")),
								this.cons.appendUtf(Element.chars2Utf("(I)V"))));
			return this.ciReadArgN;
		}

		/** make utf ci --> readArg */
		private int ciReadArg() {
			if (this.ciReadArg <= 0)
				this.ciReadArg = this.cons.appendUtf(Element.chars2Utf("readArg"));
			return this.ciReadArg;
		}

		/** make ci --> InjectedArgs.readArg(int,boolean) */
		int ciReadArgBool() {
			if (this.ciReadArgBool <= 0)
				this.ciReadArgBool = this.cons.appendIproc(this.ciReadArgC(), this.cons
						.appendNameDesc(this.ciReadArg(), this.cons.appendUtf(Element.chars2Utf("(IZ)V"))));
			return this.ciReadArgBool;
		}

		/** make ci --> InjectedArgs.readArg(int,char) */
		int ciReadArgChar() {
			if (this.ciReadArgChar <= 0)
				this.ciReadArgChar = this.cons.appendIproc(this.ciReadArgC(), this.cons
						.appendNameDesc(this.ciReadArg(), this.cons.appendUtf(Element.chars2Utf("(IC)V"))));
			return this.ciReadArgChar;
		}

		/** make ci --> InjectedArgs.readArg(int,int) */
		int ciReadArgInt() {
			if (this.ciReadArgInt <= 0)
				this.ciReadArgInt = this.cons.appendIproc(this.ciReadArgC(), this.cons
						.appendNameDesc(this.ciReadArg(), this.cons.appendUtf(Element.chars2Utf("(II)V"))));
			return this.ciReadArgInt;
		}

		/** make ci --> InjectedArgs.readArg(int,long) */
		int ciReadArgLong() {
			if (this.ciReadArgLong <= 0)
				this.ciReadArgLong = this.cons.appendIproc(this.ciReadArgC(), this.cons
						.appendNameDesc(this.ciReadArg(), this.cons.appendUtf(Element.chars2Utf("(IJ)V"))));
			return this.ciReadArgLong;
		}

		/** make ci --> InjectedArgs.readArg(int,float) */
		int ciReadArgFloat() {
			if (this.ciReadArgFloat <= 0)
				this.ciReadArgFloat = this.cons.appendIproc(this.ciReadArgC(), this.cons
						.appendNameDesc(this.ciReadArg(), this.cons.appendUtf(Element.chars2Utf("(IF)V"))));
			return this.ciReadArgFloat;
		}

		/** make ci --> InjectedArgs.readArg(int,double) */
		int ciReadArgDouble() {
			if (this.ciReadArgDouble <= 0)
				this.ciReadArgDouble = this.cons.appendIproc(this.ciReadArgC(), this.cons
						.appendNameDesc(this.ciReadArg(), this.cons.appendUtf(Element.chars2Utf("(ID)V"))));
			return this.ciReadArgDouble;
		}

		/** make ci --> InjectedArgs.readArg(int,Object) */
		int ciReadArgObj() {
			if (this.ciReadArgObj <= 0)
				this.ciReadArgObj = this.cons.appendIproc(this.ciReadArgC(), this.cons.appendNameDesc(
						this.ciReadArg(), this.cons
								.appendUtf(Element.chars2Utf("(ILjava/lang/Object;)V"))));
			return this.ciReadArgObj;
		}

		/** make utf ci --> readResult */
		private int ciReadResult() {
			if (this.ciReadResult <= 0)
				this.ciReadResult = this.cons.appendUtf(Element.chars2Utf("readResult"));
			return this.ciReadResult;
		}

		/** make ci --> InjectedResult.(Z)V */
		int ciReadResultBool() {
			if (this.ciReadResultBool <= 0)
				this.ciReadResultBool = this.cons.appendIproc(this.ciReadResultC(), this.cons
						.appendNameDesc(this.ciReadResult(), this.cons.appendUtf(Element.chars2Utf("(Z)V"))));
			return this.ciReadResultBool;
		}

		/** make ci --> InjectedResult.(C)V */
		int ciReadResultChar() {
			if (this.ciReadResultChar <= 0)
				this.ciReadResultChar = this.cons.appendIproc(this.ciReadResultC(), this.cons
						.appendNameDesc(this.ciReadResult(), this.cons.appendUtf(Element.chars2Utf("(C)V"))));
			return this.ciReadResultChar;
		}

		/** make ci --> InjectedResult.(I)V */
		int ciReadResultInt() {
			if (this.ciReadResultInt <= 0)
				this.ciReadResultInt = this.cons.appendIproc(this.ciReadResultC(), this.cons
						.appendNameDesc(this.ciReadResult(), this.cons.appendUtf(Element.chars2Utf("(I)V"))));
			return this.ciReadResultInt;
		}

		/** make ci --> InjectedResult.(J)V */
		int ciReadResultLong() {
			if (this.ciReadResultLong <= 0)
				this.ciReadResultLong = this.cons.appendIproc(this.ciReadResultC(), this.cons
						.appendNameDesc(this.ciReadResult(), this.cons.appendUtf(Element.chars2Utf("(J)V"))));
			return this.ciReadResultLong;
		}

		/** make ci --> InjectedResult.(F)V */
		int ciReadResultFloat() {
			if (this.ciReadResultFloat <= 0)
				this.ciReadResultFloat = this.cons.appendIproc(this.ciReadResultC(), this.cons
						.appendNameDesc(this.ciReadResult(), this.cons.appendUtf(Element.chars2Utf("(F)V"))));
			return this.ciReadResultFloat;
		}

		/** make ci --> InjectedResult.(D)V */
		int ciReadResultDouble() {
			if (this.ciReadResultDouble <= 0)
				this.ciReadResultDouble = this.cons.appendIproc(this.ciReadResultC(), this.cons
						.appendNameDesc(this.ciReadResult(), this.cons.appendUtf(Element.chars2Utf("(D)V"))));
			return this.ciReadResultDouble;
		}

		/** make ci --> InjectedResult.(Object)V */
		int ciReadResultObj() {
			if (this.ciReadResultObj <= 0)
				this.ciReadResultObj = this.cons.appendIproc(this.ciReadResultC(), this.cons.appendNameDesc(
						this.ciReadResult(), this.cons.appendUtf(Element.chars2Utf("(Ljava/lang/Object;)V"))));
			return this.ciReadResultObj;
		}
	}

	/** provider */
	final Provider pvr;

	/** procedure */
	final ExtProcedure proc;
	/** cons */
	final ExtConstants cons;
	/** procedure code */
	final ExtCode code;
	/** code catchs */
	final ExtCodeCatchs catchs;
	/** catch n */
	final int catchN;
	/** code lines */
	final ExtCodeLines lines;
	/** line n */
	final int lineN;
	/** code variables */
	final ExtCodeVars vars;
	/** var n */
	final int varN;
	/** code variable signatures */
	final ExtCodeVars varSigns;
	/** var n */
	final int varSignN;

	/** new instruction */
	final Instruction ins;

	/** return type */
	final char returnType;
	/** return opcode */
	final byte returnOp;
	/** procedure local length */
	final int localN;
	/** injectable procedure local length */
	final int iLocalN;
	/** injectable procedure max stack length */
	int stackNmax;
	/** injectable procedure total stack length */
	int stackNtotal;

	/** name str cci --> insU2() */
	int nameStrCi;
	/** desc str cci --> insU2() */
	int descStrCi;
	/** name-desc str cci --> insU2() */
	int nameDescStrCi;

	/**
	 * process according instruction address map when invoke inject <br/>
	 * starting address of first-invokeinject-instructions <br/>
	 * -1 if not invoke inject yet
	 */
	int invoke1iAdBegin = -1;
	/**
	 * process according instruction address map when invoke inject <br/>
	 * end+1 address of first-invokeinject-instructions
	 */
	int invoke1iAdEnd1;
	/** process according instruction address map when invoke inject */
	int invokeIAdN;

	/** return instruction count */
	int returnN;
	/**
	 * return instruction's addresses sorted small to large
	 */
	int[] returnAds;

	/**
	 * construct
	 *
	 * @param pvr
	 *            provider
	 * @param proc
	 *            proc
	 * @param ins
	 *            new instruction
	 */
	private InjectedImpl(final Provider pvr, final ExtProcedure proc, final Instruction ins) {
		this.pvr = pvr;
		this.proc = proc;
		this.cons = proc.getCons();
		this.code = proc.getCode();
		this.catchs = this.code.getCatchs();
		this.catchN = this.catchs.getCatchN();
		this.lines = this.code.getLines();
		this.lineN = this.lines != null ? this.lines.getLineN() : 0;
		this.vars = this.code.getVars();
		this.varN = this.vars != null ? this.vars.getVarN() : 0;
		this.varSigns = this.code.getVarSigns();
		this.varSignN = this.varSigns != null ? this.varSigns.getVarN() : 0;
		this.ins = ins;
		this.returnType = this.proc.getReturnTypeChar();
		this.returnOp = Opcode.getReturnOp(this.returnType);
		this.localN = this.code.getLocalN();
		// Extra slots past the original locals hold the stored result: none for V, 2 for J and D,
		// 1 otherwise. Code that stores or loads at localN depends on this.
		this.iLocalN = this.localN + Opcode.getLocalStackN(this.returnType);
	}
	@Override
	public ExtBytecode getBytecode() {
		return this.pvr.bytes;
	}

	@Override
	public ExtProcedure getProcedure() {
		return this.proc;
	}

	@Override
	public Instruction getInstruction() {
		return this.ins;
	}

	@Override
	public int getLocalN() {
		return this.iLocalN;
	}

	@Override
	public int getStackNmax() {
		return this.stackNmax;
	}

	@Override
	public int getStackNtotal() {
		return this.stackNtotal;
	}

	/** mark stack; packs left into the high and max into the low 32 bits */
	private long stackN(final int max, final int left) {
		this.stackNmax = Math.max(this.stackNmax, max);
		this.stackNtotal += max;
		// With max 1 and left 1 this gives 0x0000000100000001. With max 4 and left 0 it gives 4.
		// stackNtotal sums every max, while stackNmax keeps the largest.
		return ((long) left << 32) | (max & 0xffffffffL);
	}

	@Override
	public boolean isNoInvoke() {
		return this.invoke1iAdBegin < 0;
	}

	@Override
	public long injectByName(final byte[] nameUtf) throws InjectException {
		return this.injectByName(new java.util.BytesSimple(nameUtf));
	}

	@Override
	public long injectByName(final Bytes nameUtf) throws InjectException {
		if (Proc.checkInject.utf.equals(nameUtf))
			return this.iCheckInject();
		if (Proc.getName.utf.equals(nameUtf))
			return this.iGetName();
		if (Proc.getDesc.utf.equals(nameUtf))
			return this.iGetDesc();
		if (Proc.getNameDesc.utf.equals(nameUtf))
			return this.iGetNameDesc();
		if (Proc.getObject.utf.equals(nameUtf))
			return this.iGetObject();
		if (Proc.getClazz.utf.equals(nameUtf))
			return this.iGetClazz();
		if (Proc.getObjectOrClazz.utf.equals(nameUtf))
			return this.iGetObjectOrClazz();
		if (Proc.getArgN.utf.equals(nameUtf))
			return this.iGetArgN();
		if (Proc.readArgs.utf.equals(nameUtf))
			return this.iReadArgs();
		if (Proc.invoke.utf.equals(nameUtf))
			return this.iInvoke();
		if (Proc.readResult.utf.equals(nameUtf))
			return this.iReadResult();
		if (Proc.returns.utf.equals(nameUtf))
			return this.iReturns();
		if (Proc.returnDefault.utf.equals(nameUtf))
			return this.iReturnDefault();
		throw new InjectException("invalid procedure name utf");
	}

	@Override
	public long iCheckInject() {
		/* do nothing */
		return this.stackN(0, 0);
	}

	@Override
	public long iGetName() {
		/* add string constant */
		if (this.nameStrCi <= 0)
			this.nameStrCi = this.cons.appendString(this.proc.getNameCi());
		/* ldc_w */
		this.ins.insU2((byte) 19, this.nameStrCi);
		return this.stackN(1, 1);
	}

	@Override
	public long iGetDesc() {
		/* add string constant */
		if (this.descStrCi <= 0)
			this.descStrCi = this.cons.appendString(this.proc.getDescCi());
		/* ldc_w */
		this.ins.insU2((byte) 19, this.descStrCi);
		return this.stackN(1, 1);
	}

	@Override
	public long iGetNameDesc() {
		/* add string constant */
		if (this.nameDescStrCi <= 0) {
			// The string constant is name followed by desc, concatenated as raw UTF bytes with no
			// separator.
			final int ni = this.proc.getNameCi(), di = this.proc.getDescCi();
			/* combine name and desc */
			final int nBn = this.cons.readUtfByteN(ni);
			final byte[] b = new byte[nBn + this.cons.readUtfByteN(di)];
			this.cons.readUtfTo(ni, b, 0);
			this.cons.readUtfTo(di, b, nBn);
			this.nameDescStrCi = this.cons.appendString(this.cons.appendUtf(b));
		}
		/* ldc_w */
		this.ins.insU2((byte) 19, this.nameDescStrCi);
		return this.stackN(1, 1);
	}

	@Override
	public long iGetObject() {
		/* branch on static */
		if (this.proc.getKind().isMatching(ProcKind.OBJECT))
			/* aload_0 */
			this.ins.ins0(Opcode.aload_0);
		else
			/* aconst_null */
			this.ins.ins0(Opcode.aconst_null);
		return this.stackN(1, 1);
	}

	@Override
	public long iGetClazz() {
		/* ldc_w clazz */
		this.ins.insU2((byte) 19, this.getBytecode().getHead().getClassCi());
		return this.stackN(1, 1);
	}

	@Override
	public long iGetObjectOrClazz() {
		/* branch on static */
		if (this.proc.getKind().isMatching(ProcKind.OBJECT))
			/* aload_0 */
			this.ins.ins0(Opcode.aload_0);
		else
			/* ldc_w clazz */
			this.ins.insU2((byte) 19, this.getBytecode().getHead().getClassCi());
		return this.stackN(1, 1);
	}

	@Override
	public long iGetArgN() throws InjectException {
		final int n = this.proc.getArgN();
		// bipush takes a signed byte, which tops out at 127. The limit 120 stays below that.
		if (n > 120)
			throw new InjectException("too many arguments");
		/* bipush */
		this.ins.insS1((byte) 16, (byte) n);
		return this.stackN(1, 1);
	}

	@Override
	public long iReadArgs() throws InjectException {
		/* dup the InjectedArgs */
		this.ins.ins0(Opcode.dup);
		/* read total argument count and check */
		this.iGetArgN();
		/* invokeinterface */
		this.ins.insIproc(this.pvr.ciReadArgN(), 2);
		/*
		 * set argument
		 */
		byte ai = 0, li = ProcKind.STATIC.isMatching(this.proc.getKind()) ? (byte) 0 : (byte) 1;
		// The +1 skips the opening '(' of the descriptor.
		for (int bi = this.cons.readUtfBegin(this.proc.getDescCi()) + 1; ai < this.proc.getArgN(); bi += this.cons
				.typeDescByteN(bi, this.cons.end1Bi())) {
			/* read type initial character */
			final char d = (char) this.cons.readS1(bi);
			int iraCi;
			/* select by type */
			switch (d) {
			/* boolean */
			case 'Z':
				iraCi = this.pvr.ciReadArgBool();
				break;
			/* char */
			case 'C':
				iraCi = this.pvr.ciReadArgChar();
				break;
			/* byte short int */
			case 'B':
			case 'S':
			case 'I':
				iraCi = this.pvr.ciReadArgInt();
				break;
			/* long */
			case 'J':
				iraCi = this.pvr.ciReadArgLong();
				break;
			case 'F':
				iraCi = this.pvr.ciReadArgFloat();
				break;
			case 'D':
				iraCi = this.pvr.ciReadArgDouble();
				break;
			/* array object */
			case '[':
			case 'L':
				iraCi = this.pvr.ciReadArgObj();
				break;
			default:
				throw new ClassFormatError("invalid method descriptor");
			}
			// Long and double take two local slots and two stack words.
			final int lN = Opcode.getLocalStackN(d);
			/* dup the InjectedArgs */
			this.ins.ins0(Opcode.dup);
			/* bipush argument index */
			this.ins.insS1((byte) 16, ai);
			/* load from local */
			this.ins.insS1(Opcode.getLoadOp(d), li);
			/* invokeinterface */
			this.ins.insIproc(iraCi, 2 + lN);
			++ai;
			li += lN;
			/* overflow */
			if (li < 0)
				throw new InjectException("too many locals");
		}
		/* pop out the InjectedArgs */
		this.ins.ins0((byte) 87);
		return this.stackN(4, 0);
	}

	@Override
	public long iReadResult() {
		/* discard result if void */
		if (this.returnType == 'V') {
			/* pop the InjectedResult from stack */
			this.ins.ins0((byte) 87);
			return this.stackN(0, 0);
		}
		/* load the stored result */
		this.ins.insU1WU2(Opcode.getLoadOp(this.returnType), this.localN);
		switch (this.returnType) {
		case 'B':
		case 'S':
		case 'I':
			this.ins.insIproc(this.pvr.ciReadResultInt(), 2);
			break;
		case 'C':
			this.ins.insIproc(this.pvr.ciReadResultChar(), 2);
			break;
		case 'Z':
			this.ins.insIproc(this.pvr.ciReadResultBool(), 2);
			break;
		case 'F':
			this.ins.insIproc(this.pvr.ciReadResultFloat(), 2);
			break;
		case 'D':
			// Long and double count two words, plus one for the receiver.
			this.ins.insIproc(this.pvr.ciReadResultDouble(), 3);
			break;
		case 'J':
			this.ins.insIproc(this.pvr.ciReadResultLong(), 3);
			break;
		case '[':
		case 'L':
			this.ins.insIproc(this.pvr.ciReadResultObj(), 2);
			break;
		}
		return this.stackN(Opcode.getLocalStackN(this.returnType), 0);
	}

	@Override
	public long iReturns() {
		/* load the stored result */
		if (this.returnType != 'V')
			this.ins.insU1WU2(Opcode.getLoadOp(this.returnType), this.localN);
		/* return with the result */
		this.ins.ins0(this.returnOp);
		return this.stackN(Opcode.getLocalStackN(this.returnType), 0);
	}

	@Override
	public long iReturnDefault() {
		if (this.returnType != 'V')
			/* push default value */
			this.ins.ins0(Opcode.getDefaultConstOp(this.returnType));
		/* return */
		this.ins.ins0(this.returnOp);
		return this.stackN(Opcode.getLocalStackN(this.returnType), 0);
	}

	/** ad of invoked injected instructions; <br/>
	 * each earlier return grows by 4 when replaced by goto_w */
	private int iAd(final int ad) {
		// Each earlier return (1 byte) becomes a goto_w (5 bytes), adding 4 bytes per return
		// before ad. With returns at 10 and 20, ad 15 maps to begin + 15 + 4. A return at exactly
		// ad is found at its own index, so it does not shift itself.
		int i = Arrays.binarySearch(this.returnAds, 0, this.returnN, ad);
		if (i < 0)
			i = -i - 1;
		// Requires invoke1st to have set invoke1iAdBegin and filled returnAds first.
		return ad + this.invoke1iAdBegin + (i * 4);
	}

	/** diff ad of invoked injected instructions, <br/>
	 * including goto of return opcode */
	private int iAdDiff(final int ad, final int diff) {
		// Branch offsets are relative, so the mapped target is measured from the instruction now
		// being emitted, whose start is ins.addr.
		return this.iAd(ad + diff) - this.ins.addr;
	}

	@Override
	public long iInvoke() {
		/* align for 4 to maintain ad, nop */
		for (int i = 4 - (this.ins.addr & 3) & 3; i > 0; i--)
			this.ins.ins0((byte) 0);
		/* if first invoke */
		if (this.invoke1iAdBegin < 0)
			this.invoke1st();
		else {
			/* copy the instructions of the first invoke */
			this.ins.reserveN(this.invokeIAdN);
			// A verbatim copy is valid because every offset inside it is relative. The switch
			// padding also stays valid because d is a multiple of 4, given the alignment above.
			this.ins.copyTo(this.invoke1iAdBegin, this.ins, this.ins.addr, this.invokeIAdN);
			final int d = this.ins.addr - this.invoke1iAdBegin;
			/* offset all catch ad */
			for (int i = 0; i < this.catchN; i++)
				this.catchs.appendInfo(this.catchs.getBeginAd(i) + d, this.catchs.getEnd1Ad(i) + d,
						this.catchs.getCatchAd(i) + d, this.catchs.getTypeCi(i));
			/* offset all line number */
			for (int i = 0; i < this.lineN; i++)
				this.lines.appendInfo(this.lines.getBeginAd(i) + d, this.lines.getLine(i));
			/* offset all variable */
			for (int i = 0; i < this.varN; i++)
				this.vars.appendInfo(this.vars.getBeginAd(i) + d, this.vars.getAdN(i),
						this.vars.getNameCi(i), this.vars.getDescCi(i), this.vars.getLocal(i));
			/* offset all variable signature */
			for (int i = 0; i < this.varSignN; i++)
				this.varSigns.appendInfo(this.varSigns.getBeginAd(i) + d,
						this.varSigns.getAdN(i), this.varSigns.getNameCi(i),
						this.varSigns.getDescCi(i), this.varSigns.getLocal(i));
			// copyTo writes the bytes but does not move addr, so it is advanced by hand.
			this.ins.addr += this.invokeIAdN;
		}
		/* mark stack with depth; the result is stored to a local, so nothing is left */
		return this.stackN(this.code.getStackN(), 0);
	}

	/**
	 * copy the procedure code for the first invoke, <br/>
	 * remapping branch offsets and turning returns into goto_w to the end
	 */
	private void invoke1st() {
		/* get all return opcode addresses */
		this.returnN = 0;
		// Starting capacity only; ensureN grows the array as returns are found.
		this.returnAds = new int[11];
		for (int pc = 0; pc < this.code.getAddrN(); pc += this.code.readInsAddrN(pc))
			if (this.code.readInsS1(pc) == this.returnOp) {
				this.returnAds = Arrays.ensureN(this.returnAds, this.returnN + 1);
				this.returnAds[this.returnN++] = pc;
			}
		/* start for all code copying */
		this.invoke1iAdBegin = this.ins.addr;
		final int adN = this.code.getAddrN();
		int ad = 0;
		/* read every instruction */
		while (ad < adN) {
			final byte op = this.code.readInsS1(ad);
			switch (op) {
			case -103: /* ifeq */
			case -102: /* ifne */
			case -101: /* iflt */
			case -100: /* ifge */
			case -99: /* ifgt */
			case -98: /* ifle */
			case -97: /* if_icmpeq */
			case -96: /* if_icmpne */
			case -95: /* if_icmplt */
			case -94: /* if_icmpge */
			case -93: /* if_icmpgt */
			case -92: /* if_icmple */
			case -91: /* if_acmpeq */
			case -90: /* if_acmpne */
			case -89: /* goto */
			case -88: /* jsr */
			case Opcode.ifnull:
			case -57: /* ifnonnull */ {
				// 2-byte relative offsets, so each of these is 3 bytes long.
				this.ins.insS2(op, this.iAdDiff(ad, this.code.readInsS2(ad + 1)));
				ad += 3;
				break;
			}
			case -56: /* goto_w */
			case -55: /* jsr_w */ {
				// The 4-byte offset form is 5 bytes long.
				this.ins.insS4(op, this.iAdDiff(ad, this.code.readInsS4(ad + 1)));
				ad += 5;
				continue;
			}
			case -86: /* tableswitch */ {
				// h covers the opcode byte plus padding to the next 4-byte boundary, e.g. ad 5
				// gives h 3 and operands at 8.
				int h = 4 - (ad & 3);
				int a = ad + h, ia = this.ins.addr + h;
				this.ins.ensureN(ia);
				/* copy opcode and align padding */
				this.code.copyTo(ad + this.code.getAddr0Bi(), this.ins.getArray(), this.ins.addr, h);
				/* adjust default offset */
				this.ins.writeS4(ia, this.iAdDiff(ad, this.code.readInsS4(a)));
				/* low & high & length */
				int low = this.code.readInsS4(a + 4);
				int high = this.code.readInsS4(a + 8);
				this.ins.writeS4(ia + 4, low);
				this.ins.writeS4(ia + 8, high);
				// One jump offset per value in low..high, e.g. low 1 and high 3 gives 3 offsets.
				int n = high - low + 1;
				if (n <= 0)
					throw new ClassFormatError(
							"invalid table switch low/high value " + low + ' ' + high);
				a += 12;
				ia += 12;
				/* adjust all offset */
				while (n > 0) {
					this.ins.writeS4(ia, this.iAdDiff(ad, this.code.readInsS4(a)));
					--n;
					a += 4;
					ia += 4;
				}
				// The raw writes bypass addr, so it is set to the end of the table.
				this.ins.addr = ia;
				ad = a;
				continue;
			}
			case -85: /* lookupswitch */ {
				int h = 4 - (ad & 3);
				int a = ad + h, ia = this.ins.addr + h;
				this.ins.ensureN(ia);
				/* copy opcode and align padding */
				this.code.copyTo(ad + this.code.getAddr0Bi(), this.ins.getArray(), this.ins.addr, h);
				/* adjust default offset */
				this.ins.writeS4(ia, this.iAdDiff(ad, this.code.readInsS4(a)));
				/* pair count */
				int n = this.code.readInsU4(a + 4);
				this.ins.writeU4(ia + 4, n);
				a += 8;
				ia += 8;
				/* adjust all offset */
				while (n > 0) {
					/* key */
					this.ins.writeS4(ia, this.code.readInsS4(a));
					/* offset */
					this.ins.writeS4(ia + 4, this.iAdDiff(ad, this.code.readInsS4(a + 4)));
					--n;
					a += 8;
					ia += 8;
				}
				this.ins.addr = ia;
				ad = a;
				continue;
			}
			case -84: /* ireturn */
			case -83: /* lreturn */
			case -82: /* freturn */
			case -81: /* dreturn */
			case Opcode.areturn:
			case Opcode._return:
				/* goto_w to the end of the copied code */
				this.ins.insS4((byte) -56, this.iAdDiff(ad, adN - ad));
				ad++;
				break;
			/* copy any other opcodes */
			default:
				final int n = this.code.readInsAddrN(ad);
				this.ins.copyFrom(this.code, ad, n);
				ad += n;
				break;
			}
		}
		/* store result to local */
		if (this.returnType != 'V')
			this.ins.insU1WU2(Opcode.getStoreOp(this.returnType), this.localN);
		/* get invokeEnd1 address to offset returns */
		this.invoke1iAdEnd1 = this.ins.addr;
		// The body length is needed for every later copy.
		this.invokeIAdN = this.invoke1iAdEnd1 - this.invoke1iAdBegin;
		/* procedure info */
		for (int i = 0; i < this.catchN; i++)
			this.catchs.setInfo(i, this.iAd(this.catchs.getBeginAd(i)),
					this.iAd(this.catchs.getEnd1Ad(i)), this.iAd(this.catchs.getCatchAd(i)),
					this.catchs.getTypeCi(i));
		for (int i = 0; i < this.lineN; i++)
			this.lines.setInfo(i, this.iAd(this.lines.getBeginAd(i)), this.lines.getLine(i));
		for (int i = 0; i < this.varN; i++) {
			final int b = this.iAd(this.vars.getBeginAd(i));
			// The length is taken after mapping both ends, since returns inside the range lengthen
			// it by 4 each.
			this.vars.setInfo(i, b, this.iAd(this.vars.getEnd1Ad(i)) - b, this.vars.getNameCi(i),
					this.vars.getDescCi(i), this.vars.getLocal(i));
		}
		for (int i = 0; i < this.varSignN; i++) {
			final int b = this.iAd(this.varSigns.getBeginAd(i));
			this.varSigns.setInfo(i, b, this.iAd(this.varSigns.getEnd1Ad(i)) - b,
					this.varSigns.getNameCi(i), this.varSigns.getDescCi(i),
					this.varSigns.getLocal(i));
		}
	}
}
